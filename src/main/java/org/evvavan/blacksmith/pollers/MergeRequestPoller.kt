/*
 * Each poll reconciles GitLab's open merge requests with a flat-file record of built requests,
 * keyed by id and holding sha and work-in-progress flag. Records whose request is no longer open
 * are deleted together with their build logs. Open requests chosen by shouldBuild are handed to
 * BuildService, whose callback posts a commit status back to GitLab and then records the request.
 * A request is recorded only when that callback runs, so until then it stays eligible on later
 * polls.
 */
package org.evvavan.blacksmith.pollers

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.IOException
import java.net.URLEncoder
import java.nio.file.Files
import java.sql.SQLException
import kotlin.streams.toList

import net.lanrelor.util.FlatFileMapDB
import net.lanrelor.util.get
import net.lanrelor.util.getPathProperty
import net.lanrelor.util.getStringProperty
import net.lanrelor.util.post

import org.apache.logging.log4j.LogManager
import org.evvavan.blacksmith.data.Author
import org.evvavan.blacksmith.data.MergeRequest
import org.evvavan.blacksmith.data.Project
import org.evvavan.blacksmith.services.BuildService

class MergeRequestPoller(
    private val buildService: BuildService
) : Poller(name = "mergeRequest", interval = 2, initialDelay = 2) {
    private val log = LogManager.getLogger(MergeRequestPoller::class.java)
    /**
     * The database file sits in the working directory and must be initialized in init before poll
     * reads it.
     */
    private val database: FlatFileMapDB = FlatFileMapDB(getPathProperty("workingDirectory").resolve("mergeRequest.db"))

    init { database.initialize() }

    override fun poll() {
        // The token is sent as a query parameter, so it is appended to every API URL below.
        val privateToken = "private_token=" + getStringProperty("gitLabApiPrivateToken")
        val gitLabApiUrl = getStringProperty("gitLabApiUrl")
        val projectApiUrl = "$gitLabApiUrl/projects/2/merge_requests?state=opened&$privateToken"

        log.info("Getting latest Merge Request list")
        val content = get(projectApiUrl).body
        val mapper = getJSONObjectMapper()
        // The target type is taken from the declared list type.
        val gitLabMergeRequestList: List<MergeRequest> = mapper.readValue(content)
        val databaseMergeRequestList = readDatabaseMergeRequestList()

        // Records whose id is absent from the open list, such as closed or merged requests, are
        // removed.
        val toDelete = databaseMergeRequestList.filter { dbMergeRequest ->
            gitLabMergeRequestList.none { apiMergeRequest -> apiMergeRequest.id == dbMergeRequest.id }
        }
        deleteMergeRequests(toDelete)
        // Removing them keeps the lookup below limited to requests that are still open.
        databaseMergeRequestList.removeAll(toDelete)

        // singleOrNull yields null when no record matches, which shouldBuild treats as a
        // never-built request.
        val toBuild = gitLabMergeRequestList.filter { apiMergeRequest ->
            shouldBuild(apiMergeRequest, databaseMergeRequestList.singleOrNull { dbMergeRequest -> dbMergeRequest.id == apiMergeRequest.id })
        }

        toBuild.forEach { mergeRequest ->
            val projectContent = get("$gitLabApiUrl/projects/${mergeRequest.sourceProjectID}?$privateToken").body
            val sourceProject: Project = mapper.readValue(projectContent)
            val sshURL = sourceProject.sshURL
            val sourceBranch = mergeRequest.sourceBranch
            val username = mergeRequest.author.username.toLowerCase()

            buildService.buildBranch(sshURL, sourceBranch, username, mergeRequest.id.toString()) { status, buildLogPath ->
                val logFileName = buildLogPath.fileName
                // Exhaustive over both statuses, mapping each to the state string GitLab expects.
                val gitLabBuildStatus = when (status) {
                    BuildService.BuildStatus.SUCCESS -> "success"
                    BuildService.BuildStatus.FAILURE -> "failed"
                }

                // The log link is itself a query parameter value, so it must be URL-encoded.
                val encodedLinkUrl = URLEncoder.encode("https://ftp.buildserver.example/build-logs/$logFileName", "UTF-8")
                val commitApiUrl = "$gitLabApiUrl/projects/${mergeRequest.sourceProjectID}" +
                        "/statuses/${mergeRequest.sha}?ref=${URLEncoder.encode(mergeRequest.sourceBranch, "UTF-8")}&state=$gitLabBuildStatus" +
                        "&name=Blacksmith&description=Test%20Build&target_url=$encodedLinkUrl&$privateToken"

                // All data travels in the query string, so the body is empty.
                post(commitApiUrl, listOf())
                // Saving the built sha and flag makes later polls skip this request until it
                // changes.
                insertDatabaseMergeRequestList(listOf(mergeRequest))
            }
        }
    }

    /**
     * Example: stored sha abc with work in progress true, API sha abc with work in progress false;
     * the third check returns true and a build runs.
     */
    private fun shouldBuild(apiMergeRequest: MergeRequest, databaseMergeRequest: MergeRequest?): Boolean {
        if (apiMergeRequest.workInProgress) { return false }
        if (databaseMergeRequest == null) { return true }
        if (!apiMergeRequest.workInProgress && databaseMergeRequest.workInProgress) { return true }
        if (apiMergeRequest.sha != databaseMergeRequest.sha) { return true }
        return false
    }

    private fun insertDatabaseMergeRequestList(mergeRequests: List<MergeRequest>) {
        try {
            // The sha is stored first and the flag second; readDatabaseMergeRequestList reads them
            // back by those positions.
            mergeRequests.forEach { database.insertOrUpdate(it.id.toString(), it.sha, it.workInProgress.toString()) }
        } catch (e: SQLException) {
            log.error(e, e)
        }
    }

    private fun readDatabaseMergeRequestList(): MutableList<MergeRequest> {
        val output: MutableList<MergeRequest> = ArrayList()
        // Only id, sha and flag are restored; the other fields are placeholders, which is enough
        // because only these three are compared.
        database.getAllLines().forEach { (key, value) ->
            output.add(
                MergeRequest(
                    key.toInt(),
                    value[0],
                    "",
                    -1,
                    value[1].toBoolean(),
                    Author(""),
                    "",
                    "",
                    ""
                )
            )
        }
        return output
    }

    private fun deleteMergeRequests(mergeRequests: List<MergeRequest>) {
        try {
            database.delete(mergeRequests.map { mergeRequest -> mergeRequest.id.toString() })
            Files.list(getPathProperty("buildLogDirectory")).use { stream ->
                // A stream can only be consumed once, so the listing is collected before filtering per request
                val buildLogs = stream.toList()
                mergeRequests.forEach { mergeRequest ->
                    buildLogs
                        .filter { path -> path.fileName.toString().startsWith("maven-output-${mergeRequest.id}-") }
                        .forEach { path -> Files.delete(path) }
                }
            }
        } catch (e: SQLException) {
            // Errors are logged and not rethrown, so the poll goes on to the build step.
            log.error(e, e)
        } catch (e: IOException) {
            log.error(e, e)
        }
    }

    private fun getJSONObjectMapper(): ObjectMapper {
        val mapper = jacksonObjectMapper()
        // Fields in API responses that the data classes lack are ignored instead of failing the
        // parse.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        return mapper
    }
}
