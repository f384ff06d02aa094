/*
 * Gson-mapped terms data holding a version, title, subtitle and content string, with the body
 * given as a list of strings.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class TncData(
    @SerializedName("tncVersion")
    var tncVersion: String,
    @SerializedName("title")
    var title: String,
    @SerializedName("subTitle")
    var subTitle: String,
    @SerializedName("content")
    var content: String,
    @SerializedName("body")
    var body: List<String>
)
