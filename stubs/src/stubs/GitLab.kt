// GitLab stand-in (API v4, see WebStandIns.kt): merge requests, projects and commit statuses.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/**
 * Serves projects, merge requests and commit statuses from the data file. Unlike GitLab, it reads
 * the token only from the private_token query parameter, never paginates merge request lists,
 * searches titles only and accepts any status state.
 */
class GitLab(private val data: () -> JsonNode) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val gitLab = data()
        val query = exchange.query()
        if (query["private_token"] != gitLab["private_token"].asText()) return exchange.respond(401, jsonMessage("401 Unauthorized"))
        val path = exchange.pathParts()
        val projectId = path.getOrNull(1)?.toIntOrNull()
        val mergeRequests = gitLab["merge_requests"].filter { it["project_id"].asInt() == projectId }
        when {
            path.size == 2 && path[0] == "projects" ->
                gitLab["projects"].firstOrNull { it["id"].asInt() == projectId }?.let { exchange.respond(200, it) }
                    ?: exchange.respond(404, jsonMessage("404 Project Not Found"))
            path.size == 3 && path[2] == "merge_requests" -> {
                val state = query["state"] ?: "all"
                val search = query["search"]?.lowercase()
                exchange.respond(200, mapper.valueToTree(mergeRequests
                    .filter { state == "all" || it["state"].asText() == state }
                    .filter { search == null || it["title"].asText().lowercase().contains(search) }
                    .sortedByDescending { it["iid"].asInt() }))
            }
            path.size == 4 && path[2] == "merge_requests" ->
                mergeRequests.firstOrNull { it["iid"].asText() == path[3] }?.let { exchange.respond(200, it) }
                    ?: exchange.respond(404, jsonMessage("404 Not found"))
            exchange.requestMethod == "POST" && path.size == 4 && path[2] == "statuses" -> {
                val status = mapper.createObjectNode().put("sha", path[3]).put("ref", query["ref"])
                    .put("status", query["state"]).put("name", query["name"]).put("target_url", query["target_url"])
                println("GitLab: project $projectId commit ${path[3]} (${query["ref"]}) status ${query["state"]}: ${query["target_url"]}")
                exchange.respond(201, status)
            }
            else -> exchange.respond(404, jsonMessage("404 Not Found"))
        }
    }
}
