/*
 * Binds the repository's SSH clone address from the JSON key ssh_url_to_repo.
 */
package org.evvavan.blacksmith.data

import com.fasterxml.jackson.annotation.JsonProperty

data class Project(
    @param:JsonProperty("ssh_url_to_repo")
    val sshURL: String
)
