/*
 * The two kinds of invite a directory contact can receive.
 */
package com.melsanex.directory.data;

public enum InviteType {
  ATHENA_TEXT_USER_CONNECT, EMAIL_LINKED_PROFILE_INVITE
}
