/*
 * Plug routes on TimeClubApi: status, connecting with an access id, secret and space,
 * disconnecting, listing plugs, and switching one plug on or off by id.
 */
package uz.clubtime.data.remote.api

import uz.clubtime.data.remote.dto.TuyaPlugDto
import uz.clubtime.data.remote.dto.TuyaStatusDto

suspend fun TimeClubApi.tuyaStatus(): TuyaStatusDto = get("/tuya/status")
suspend fun TimeClubApi.tuyaConnect(accessId: String, secret: String, space: String): TuyaStatusDto =
    post("/tuya/connect", TuyaStatusDto(false, space, accessId, secret))
suspend fun TimeClubApi.tuyaDisconnect(): TuyaStatusDto = post("/tuya/disconnect", TuyaStatusDto())
suspend fun TimeClubApi.tuyaPlugs(): List<TuyaPlugDto> = get("/tuya/plugs")
/**
 * Only id and on are set in the body.
 */
suspend fun TimeClubApi.tuyaSwitch(id: String, on: Boolean): TuyaPlugDto = post("/tuya/switch", TuyaPlugDto(id, on = on))
