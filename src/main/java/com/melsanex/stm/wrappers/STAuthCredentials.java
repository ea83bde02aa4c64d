/*
 * Gives the directory module the current user's identity and token. Each value is read from
 * STUser.getCurrentUser() on every call, so results follow whichever user is current when the call
 * is made. getUserTitle is the exception and always returns null.
 */
package com.melsanex.stm.wrappers;

import com.melsanex.directory.integration.AuthCredentials;
import com.melsanex.stm.user.STUser;

public class STAuthCredentials implements AuthCredentials
{

  @Override
  public String getUsername() {
    return STUser.getCurrentUser().getusername();
  }

  @Override
  public String getFirstName() {
    //Preserve case
    return STUser.getCurrentUser().getFirstName();
  }

  @Override
  public String getLastName() {
    //Preserve case
    return STUser.getCurrentUser().getLastName();
  }

  @Override
  public String getToken() {
    return STUser.getCurrentUser().gettoken();
  }

  @Override
  public String getEmailAddress() {
    return STUser.getCurrentUser().getemail();
  }

  @Override
  public String getUserId() {
    // Passed through as the string STUser.userID() returns.
    return STUser.getCurrentUser().userID();
  }

  @Override
  public String getOccupationId() {
    return STUser.getCurrentUser().getoccupationId();
  }

  @Override
  public String getUserTitle() {
    return null; //No value for STm users always will be null.
  }

  @Override
  public boolean isEnterpriseUser() {
    return STUser.getCurrentUser().isEnterprise();
  }
}
