/*
 * Token kinds; RightsService passes one as a request tag, defaulting to MEMBER.
 */
package com.evdarix.networking.v5.model.dto

enum class TokenType {
    DEVICE,
    MEMBER,
    NONE
}
