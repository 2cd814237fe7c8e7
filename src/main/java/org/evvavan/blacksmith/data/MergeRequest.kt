/*
 * Holds one merge request decoded by Jackson, which binds each constructor parameter to the JSON
 * key named in its annotation, so the key "iid", not "id", fills the id property.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class MergeRequest(
    @param:JsonProperty("iid")
    val id: Int,
    @param:JsonProperty("sha")
    val sha: String,
    @param:JsonProperty("source_branch")
    val sourceBranch: String,
    @param:JsonProperty("source_project_id")
    val sourceProjectID: Int,
    @param:JsonProperty("work_in_progress")
    val workInProgress: Boolean,
    @param:JsonProperty("author")
    val author: Author,
    @param:JsonProperty("title")
    val title: String,
    @param:JsonProperty("description")
    val description: String,
    @param:JsonProperty("state")
    val state: String
)
