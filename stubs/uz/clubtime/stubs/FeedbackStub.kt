// Stand-in for the daily feedback endpoint.
package uz.clubtime.stubs

import uz.clubtime.data.remote.dto.FeedbackDto

/** Daily feedback stand-in: keeps every answer in [stubFeedback]. */
val stubFeedback = mutableListOf<FeedbackDto>()

fun StubServer.installFeedback() {
    route("POST", "/feedback") { req ->
        stubFeedback += stubJson.decodeFromString<FeedbackDto>(req.body)
        ok(req.body)
    }
}
