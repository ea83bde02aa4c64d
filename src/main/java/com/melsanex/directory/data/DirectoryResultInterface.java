/*
 * Common read-only view of a directory result: name, specialty, identifiers, profile picture, and
 * flags for text and email reach.
 */
package com.melsanex.directory.data;

public interface DirectoryResultInterface {
  String getFirstName();
  String getLastName();
  String getPrimarySpecialty();
  boolean isATextUser();
  boolean hasLinkedEmail();
  String getKeyIdentifier();
  int getDataSourceId();
  String getProfilePicUrl();
  boolean isInviteFromDirectorySearch();
}
