/*
 * Turns an integer error code, plus an optional object describing the failed operation, into
 * user-facing dialog content and ready-made dialogs. getErrorText and getErrorTitle pick strings
 * through if/else chains and hand the database-corruption codes to DBErrorHandler. getAlertBuilder
 * and getFullScreenDialogBuilder combine those strings with a choice of buttons, and getAlert and
 * getFullScreenDialog call create() on the builders. Every method is static and the class keeps no
 * state, so the methods can be called in any order. The Context is used only to read string
 * resources.
 */
package com.melsanex.stm.ui.error;

import android.content.Context;

import com.melsanex.stm.R;
import com.melsanex.stm.io.net.colleagues.NetReqConnectContacts;
import com.melsanex.stm.io.net.colleagues.NetReqCreateGroup;
import com.melsanex.stm.io.net.colleagues.NetReqEditGroup;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFullScreenDialog;

import java.util.ArrayList;

public class AlertFactory {

  /**
   * The first matching branch sets the text, and a code that matches no branch keeps the generic
   * message assigned below. The data argument is read only for the group-exists and invite-failed
   * codes, and for the corruption codes through DBErrorHandler.
   */
  public static String getErrorText(int errorCode, Object data, Context context) {

    String text = "There's a problem connecting to athenaText right now. Please try again soon.";

    // Several credential and authorization codes, plus the raw value 90, share one
    // unauthorized-message resource.
    if (errorCode == ErrorCode.App.INVALID_USER_CREDENTIALS || errorCode == ErrorCode.App.NOT_AN_STM_USER || errorCode == ErrorCode.App.ERROR_UNAUTH || errorCode == 90) text = context.getResources().getString(R.string.fatal_unauth_error);
    else if (errorCode == ErrorCode.App.GROUP_ALREADY_EXISTS) {
      // "Unknown error" stays when data is null or is neither of the two group request types
      // checked below.
      text = "Unknown error";
      if (data != null) {
        // The group name comes from whichever request, create or edit, hit the conflict.
        if (data instanceof NetReqCreateGroup) text = "Group " + ((NetReqCreateGroup) data).getGroupName() + " already exists.";
        else if (data instanceof NetReqEditGroup) text = "Group " + ((NetReqEditGroup) data).getGroupName() + " already exists.";
      }
    }
    else if (errorCode == ErrorCode.App.ERROR_CODE_NETWORK) text = context.getResources().getString(R.string.connection_error);
    else if (errorCode == ErrorCode.App.ERROR_INVITE_FAILED) {
      // When data is non-null it must be a NetReqConnectContacts, because the cast below has no
      // type check.
      if (data == null) text = "Unknown error";
      else {
        ArrayList failedUsers = (ArrayList) ((NetReqConnectContacts) data).getResponseObject();
        // The response object is read as the list of contacts that failed, so three entries give
        // "Couldn't connect with 3 contact(s).", and a null or empty list gives "Failed to
        // connect".
        if (failedUsers == null || failedUsers.isEmpty()) text = "Failed to connect";
        else text = String.format("Couldn't connect with %d contact(s).", failedUsers.size());
      }
    } else if (errorCode == ErrorCode.App.UNABLE_TO_VALIDATE_NAME) text = context.getResources().getString(R.string.reg_invalid_name, "name");
    else if (errorCode == ErrorCode.App.INVALID_EMAIL) text = context.getResources().getString(R.string.reg_invalid_email);
    else if (errorCode == ErrorCode.App.EMAIL_ALREADY_REGISTERED) text = context.getResources().getString(R.string.reg_email_taken);
    else if (errorCode == ErrorCode.App.INVALID_FIRST_NAME) text = context.getResources().getString(R.string.reg_invalid_name, "first name");
    else if (errorCode == ErrorCode.App.INVALID_LAST_NAME) text = context.getResources().getString(R.string.reg_invalid_name, "last name");
    else if (errorCode == ErrorCode.App.ERROR_STORAGE_FULL) text = context.getResources().getString(R.string.storage_full_error_text);
    else if (errorCode == ErrorCode.App.ERROR_TEMP_PASSWORD) text = context.getResources().getString(R.string.pwd_temp_required);
    else if (errorCode == ErrorCode.App.EORROR_PASSWORD_FORMAT) text = context.getResources().getString(R.string.pwd_format_error);
    else if (errorCode == ErrorCode.App.EMAIL_ID_ALREADY_REGISTERED) text = context.getResources().getString(R.string.email_already_register);
    else if (errorCode == ErrorCode.App.ERROR_ANSWER_NOT_SECURE) text = context.getResources().getString(R.string.ans_not_secure);
    else if (errorCode == ErrorCode.Colleague.CANNOT_BLOCK_ENTERPRISE_COLLEAGUE) text = context.getResources().getString(R.string.cannot_block_ent_colleague_txt);
    else if (errorCode == 89) text = context.getResources().getString(R.string.not_athena_net_user);
    else if (errorCode == ErrorCode.App.FATAL_NO_ACCESS) text = context.getResources().getString(R.string.fatal_noaccess_error);
    else if (errorCode == ErrorCode.App.SAME_ANSWER_FOR_MULTIPLE_QUESTIONS_ERROR) text = context.getResources().getString(R.string.same_answer_multiple_questions);
    else if (DBErrorHandler.isDBCorruptError(errorCode)) text = DBErrorHandler.getDBErrorText(errorCode, data, context);

    return text;
  }

  /**
   * Returns null for every code except these three, and getAlertBuilder passes that value straight
   * to addTitle.
   */
  public static String getErrorTitle(int errorCode, Object data, Context context) {
    String text = null;

    if (errorCode == ErrorCode.App.EORROR_PASSWORD_FORMAT) text = context.getResources().getString(R.string.pwd_format_error_title);
    else if (errorCode == 90) text = "Login Failed";
    else if (errorCode == ErrorCode.App.SAME_ANSWER_FOR_MULTIPLE_QUESTIONS_ERROR) text = "Change Answers";

    return text;
  }

  /**
   * The first matching branch wins, so Retry/Cancel is offered only for codes not listed earlier
   * and only when data is a RetriableOperation whose canRetry() returns true. For example,
   * ERROR_INVITE_FAILED with retriable data still gets a single OK button.
   */
  public static STAlertDialog.Builder getAlertBuilder(int errorCode, Object data, Context context) {
    STAlertDialog.Builder builder = new STAlertDialog.Builder(context).addTitle(getErrorTitle(errorCode, data, context)).addText(getErrorText(errorCode, data, context));

    // Set buttons text
    if (errorCode == ErrorCode.App.NOT_AN_STM_USER || errorCode == ErrorCode.App.INVALID_USER_CREDENTIALS || errorCode == ErrorCode.App.ERROR_UNAUTH || errorCode == ErrorCode.App.FATAL_NO_ACCESS) builder.addPositiveButton(R.string.login);
    else if (errorCode == ErrorCode.App.UNABLE_TO_VALIDATE_NAME || errorCode == ErrorCode.App.INVALID_FIRST_NAME || errorCode == ErrorCode.App.INVALID_LAST_NAME) builder.addPositiveButton(R.string.ok);
    else if (errorCode == 90) builder.addPositiveButton("Try Again");
    else if (errorCode == ErrorCode.App.ERROR_INVITE_FAILED) builder.addPositiveButton(R.string.ok);
    else if (data != null && data instanceof RetriableOperation && ((RetriableOperation)data).canRetry()) {
      // A retriable failure gets two buttons, Retry as positive and Cancel as negative.
      builder.addPositiveButton(R.string.retry);
      builder.addNegativeButton(R.string.cancel);
    } else {
      builder.addPositiveButton(R.string.ok);
    }
    return builder;
  }

  /**
   * Full-screen dialogs get no title. The two database codes get a try-again button, which
   * DBErrorHandler.showRetryDialog wires to its retry and rebuild logic.
   */
  public static STFullScreenDialog.Builder getFullScreenDialogBuilder(int errorCode, Object data, Context context) {
    STFullScreenDialog.Builder builder = new STFullScreenDialog.Builder(context).addText(getErrorText(errorCode, data, context));

    // Set buttons text
    if(errorCode == ErrorCode.App.ERROR_CODE_DATABASE_CORRUPT || errorCode == ErrorCode.App.ERROR_CODE_CANNOT_OPEN_DB) builder.addPositiveButton(R.string.try_again);
    else builder.addPositiveButton(R.string.ok);

    return builder;
  }

  /**
   * Construct Alert based on error code and data object which caused the error
   * @param errorCode - error code from STError
   * @param data - data object when error occurred
   * @param context - context of main activity
   * @return STAlertDialog
   */
  public static STAlertDialog getAlert(int errorCode, Object data, Context context){
    return getAlertBuilder(errorCode, data, context).create();
  }

  /**
   * Build Alert with custom title, text and buttons
   * @param title - Alert title, omitted when null or empty
   * @param text - Alert text
   * @param positiveText - Positive button text
   * @param negativeText - Negative button text, omitted when null or empty
   * @param context - context of main activity
   * @return STAlertDialog
   */
  public static STAlertDialog getAlert(String title, String text, String positiveText, String negativeText, Context context){
    STAlertDialog.Builder builder = new STAlertDialog.Builder(context);
    if(title != null && !title.isEmpty()) builder.addTitle(title);
    builder.addText(text);
    // The positive button is added unconditionally, unlike the title and the negative button.
    builder.addPositiveButton(positiveText);

    if(negativeText != null && !negativeText.isEmpty())
      builder.addNegativeButton(negativeText);

    return builder.create();
  }

  /**
   * Build Full Screen Dialog based on error code and data object which caused the error
   * @param errorCode - error code from STError
   * @param data - data object when error occurred
   * @param context - context of main activity
   * @return STFullScreenDialog
   */
  public static STFullScreenDialog getFullScreenDialog(int errorCode, Object data, Context context){
    return getFullScreenDialogBuilder(errorCode, data, context).create();
  }
}
