/*
 * Posts one feedback entry and decodes the answer as FeedbackDto.
 */
package uz.clubtime.data.remote.api

import uz.clubtime.data.remote.dto.FeedbackDto

suspend fun TimeClubApi.sendFeedback(feedback: FeedbackDto): FeedbackDto = post("/feedback", feedback)
