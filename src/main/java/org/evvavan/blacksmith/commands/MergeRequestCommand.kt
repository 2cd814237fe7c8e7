/*
 * Handles the mr command in four ways: the bare command asks for input, `--help` prints usage, a
 * plain number fetches one merge request, and any other text is a search with optional `--limit`
 * and `--all` flags. Every request URL joins a configured API base URL, project 2 and a
 * private-token query parameter. Responses are decoded by a Jackson mapper into MergeRequest
 * objects. Search results are ranked by descending id, and open ones are preferred. Each reply
 * line shows the state in small capitals via statusToSmallCaps.
 */
package org.evvavan.blacksmith.commands

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.btobastian.javacord.entities.message.Message
import java.net.URLEncoder
import net.lanrelor.util.get
import net.lanrelor.util.getStringProperty
import org.evvavan.blacksmith.data.MergeRequest

/**
 * Lists GitLab merge requests that contain the search parameters, or a merge request with the provided ID.
 */
class MergeRequestCommand : Command(arrayOf("mr"), "<merge request ID or search string>", "Links merge requests by number or name — use `b!mr --help` for more") {
    override fun handleMessage(message: Message, messageContent: String) {
        logCommandUsage(message)

        // A var because the search branch strips the flags out of it before searching.
        var messageTrimmed = messageContent.trim()
        // Default of 3; the help text shows this value because the help branch runs before the
        // limit flag can change it.
        var mergeRequestLimit = 3

        val mapper = getJSONObjectMapper()
        val privateToken = "private_token=${getStringProperty("gitLabApiPrivateToken")}"
        val gitLabApiUrl = getStringProperty("gitLabApiUrl")

        when {
            messageTrimmed == "b!mr" -> message.reply("${getReplyMention(message)} Please supply either an ID for a merge request or a search string. See `b!mr --help` for more details.")
            messageTrimmed == "--help" -> {
                var outputMessage = "${getReplyMention(message)}\n"
                outputMessage += "`b!mr <id>` - Links a single merge request based on its GitLab id\n"
                outputMessage += "`b!mr <search query>` - Links up to the $mergeRequestLimit latest merge requests that match the search query — shows only open merge requests unless there are none that match\n"
                outputMessage += "Add `--all` to show up to $mergeRequestLimit, regardless of status (open, closed, merged)\n"
                outputMessage += "Add `--limit=<number>` to show up to 10 merge requests at once instead of the default $mergeRequestLimit"
                message.reply(outputMessage)
            }
            // Only all-digit input is treated as an ID; mixed text such as "12 fix" goes to
            // search.
            messageTrimmed.matches(Regex("\\d+")) -> {
                val id = messageContent.trim()
                val projectApiUrl = "$gitLabApiUrl/projects/2/merge_requests/$id?$privateToken"
                val gitLabMergeRequest = get(projectApiUrl)

                // Any status other than 200, server errors included, is reported as "not found".
                if (gitLabMergeRequest.code == 200) {
                    val mergeRequest: MergeRequest = mapper.readValue(gitLabMergeRequest.body)
                    val title = mergeRequest.title
                    message.reply("[${statusToSmallCaps(mergeRequest)}]  $title - <https://git.codehost.example/core-developers/forge/merge_requests/$id>")
                } else {
                    message.reply("${getReplyMention(message)} A merge request with that ID was not found.")
                }

            }
            else -> {

                // The limit accepts one or two digits, so 0 to 99, and is capped at 10. The flag is
                // then removed so it does not become part of the search text.
                if(messageTrimmed.matches(".*--limit=(\\d{1,2}).*".toRegex())) {
                    // Example: "crash --limit=25" matches "--limit=25", the split yields "25", and
                    // this is capped to 10.
                    mergeRequestLimit = Regex("--limit=(\\d{1,2})").find(messageTrimmed)!!.value.split("=")[1].toInt().coerceAtMost(10)
                    messageTrimmed = messageTrimmed.replace(Regex("--limit=\\d{1,2}"), "")
                }
                // "--all" can appear anywhere in the text; it sets showAll and is then removed
                // from the search text.
                val showAll = messageTrimmed.contains("--all")
                val rawSearchString = messageTrimmed.replace("--all", "").trim()

                // Encoding keeps spaces and symbols intact inside the query string.
                val search = URLEncoder.encode(rawSearchString, "UTF-8")
                // Asks for every scope and state; filtering by state happens locally below.
                val projectApiUrl = "$gitLabApiUrl/projects/2/merge_requests?scope=all&state=all&search=$search&$privateToken"

                val response = get(projectApiUrl)
                // An error status, whose body is no list, finds no merge requests
                val content = if (response.code == 200) response.body else "[]"

                var gitLabMergeRequestList: List<MergeRequest> = mapper.readValue(content)
                // A higher id is taken as newer, so the newest matches come first.
                gitLabMergeRequestList = gitLabMergeRequestList.sortedByDescending { it.id }

                val numberOfAllMergeRequests = gitLabMergeRequestList.size
                val numberOfOpenMergeRequests = gitLabMergeRequestList.count { it.state == "opened" }

                val mergeRequestOutput = mutableListOf<MergeRequest>()

                if (numberOfOpenMergeRequests > 0)
                    // Open matches take slots first, up to the limit; with 5 open and a limit of
                    // 3, the newest 3 are kept.
                    mergeRequestOutput.addAll(gitLabMergeRequestList.filter{ it.state == "opened" }.slice(0 until numberOfOpenMergeRequests.coerceAtMost(mergeRequestLimit)))

                // Non-open matches fill the remaining slots only with --all or when nothing open
                // matched. Example: limit 3, 1 open, 4 others and --all gives 1 open plus min(4,
                // 3-1) = 2 others.
                if (mergeRequestOutput.size < mergeRequestLimit && (showAll || numberOfOpenMergeRequests == 0)) {
                    mergeRequestOutput.addAll(gitLabMergeRequestList.filter{ it.state != "opened" }.slice(0 until (numberOfAllMergeRequests - numberOfOpenMergeRequests).coerceAtMost(mergeRequestLimit - numberOfOpenMergeRequests)))
                }


                if (mergeRequestOutput.isNotEmpty()) {
                    var output = mergeRequestOutput.joinToString("\n") { mergeRequest ->
                        "[${statusToSmallCaps(mergeRequest)}]  ${mergeRequest.title} - <https://git.codehost.example/core-developers/forge/merge_requests/${mergeRequest.id}>"
                    }
                    // Example: 7 matches with 3 shown gives "4 not shown"; the footer is added
                    // even when this is 0.
                    val additionalRequests = numberOfAllMergeRequests - mergeRequestOutput.size
                    output += "\n\n[$numberOfAllMergeRequests total merge requests found — $additionalRequests not shown]"

                    message.reply(output)

                } else {
                    if (showAll) {
                        message.reply("${getReplyMention(message)} No merge requests were found with that search string.")
                    } else {
                        message.reply("${getReplyMention(message)} No open merge requests were found with that search string. Add `--all` to your query to show all merge requests.")
                    }
                }
            }
        }
    }

    /**
     * Unrecognised state strings fall back to the unknown label rather than failing.
     */
    private fun statusToSmallCaps(mergeRequest: MergeRequest): String {
        return when (mergeRequest.state) {
            "opened" -> "ᴏᴘᴇɴ"
            "closed" -> "ᴄʟᴏsᴇᴅ"
            "merged" -> "ᴍᴇʀɢᴇᴅ"
            "locked" -> "ʟᴏᴄᴋᴇᴅ"
            else     -> "ᴜɴᴋɴᴏᴡɴ"
        }
    }

    /**
     * Builds a new mapper on every call. Ignoring unknown properties lets the API's JSON carry
     * fields that MergeRequest does not map without the read failing.
     */
    private fun getJSONObjectMapper(): ObjectMapper {
        val mapper = jacksonObjectMapper()
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        return mapper
    }

}
