/*
 * Declares an empty adapter class with no members or behavior.
 */
package com.melsanex.stm.ui.adapter;

public class MsgListCursorAdapter  {
}
