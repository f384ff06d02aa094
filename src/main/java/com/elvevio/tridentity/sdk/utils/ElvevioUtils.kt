/*
 * Converts JSON between org.json and Gson, and serialises a DeviceStatus into a JSON string with a
 * nested "subParam" object.
 */
package com.elvevio.tridentity.sdk.utils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.model.DeviceStatus
import org.json.JSONObject

class ElvevioUtils {
    companion object{
        fun convertToGson(json: JSONObject): JsonObject {
            // Convert the org.json.JSONObject to a string
            val jsonString = json.toString()

            // Use Gson to parse the string into a Gson JsonObject
            val gson = Gson()
            // The conversion goes through the text form, so the Gson tree is a separate parse of
            // the serialised JSONObject.
            return gson.fromJson(jsonString, JsonObject::class.java)
        }

        fun getJsonFromDeviceStatus(deviceStatus: DeviceStatus): String {
            val jsonObject = JSONObject()

            jsonObject.put("status", deviceStatus.status)
            jsonObject.put("message", deviceStatus.message)
            jsonObject.put("code", deviceStatus.code)

            val subObject = JSONObject()
            subObject.put("customerStatus", deviceStatus.subParam.customerStatus)
            subObject.put("customerId", deviceStatus.subParam.customerId)
            // org.json's put with a null value removes the key, so JSONObject.NULL is used to keep
            // "reason", "bcId" and "deviceIdentificationId" present as explicit nulls.
            subObject.put("reason", deviceStatus.subParam.reason ?: JSONObject.NULL)
            subObject.put("bcId", deviceStatus.subParam.bcId ?: JSONObject.NULL)
            // The subParam field uId is written under the key "deviceIdentificationId".
            subObject.put("deviceIdentificationId", deviceStatus.subParam.uId ?: JSONObject.NULL)

            jsonObject.put("subParam", subObject)

            return jsonObject.toString()
        }
    }
}
