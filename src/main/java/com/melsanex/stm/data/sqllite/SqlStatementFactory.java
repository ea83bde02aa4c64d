/*
 * Builds SQLCipher insert and delete statements for the messaging models and caches each compiled
 * statement by its exact SQL text. Every insert getter assembles a column list and matching
 * placeholders for the model's table, fetches the statement through obtainStatement, clears old
 * bindings and binds the model's fields by position. Null strings and -1 ids are left unbound, so
 * they go in as NULL. The caller executes the returned statement, and a later call that yields the
 * same SQL rebinds that same object. cleanup closes every cached statement and empties the cache.
 */
package com.melsanex.stm.data.sqllite;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STSuggestedColleague;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class SqlStatementFactory {
	/**
	 * Database that every cached statement is compiled against; it is set once in the constructor.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Keyed by the full SQL string, so there is one compiled statement per distinct text: one per
	 * table name for each insert getter, and one per table, column and argument count for deletes.
	 */
	private HashMap<String, SQLiteStatement> mCache = new HashMap<String, SQLiteStatement>();
	private static final char OPENPARANTHESIS = '(';
	private static final char CLOSEPARANTHESIS = ')';
	private static final char QUESTIONMARK = '?';
	private static final char COMMA = ',';

	public SqlStatementFactory(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * Returns the cached statement for this exact text, or compiles it and caches it on first use.
	 * Two calls with equal SQL return the same object, so the second caller's bindings replace the
	 * first's.
	 */
	public SQLiteStatement obtainStatement(final String sql) {
		SQLiteStatement ret = mCache.get(sql);
		if (ret == null) {
			ret = mDb.compileStatement(sql);
			mCache.put(sql, ret);
		}
		return ret;
	}

	/**
	 * The fifteen column names and fifteen placeholders must stay in the same order, because each
	 * value below is bound by its 1-based position in this list.
	 */
	public SQLiteStatement getInsertSuggestedColleagueStatement(
			final STSuggestedColleague sc) {
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(sc.getTableName()).append(" (");
		sb.append("_id").append(" , ");
		sb.append("USER_ID").append(" , ");
		sb.append("FIRST_NAME").append(" , ");
		sb.append("LAST_NAME").append(" , ");
		sb.append("PRIMARY_SPECIALTY").append(" , ");
		sb.append("CITY").append(" , ");
		sb.append("STATE").append(" , ");
		sb.append("KEY_ID").append(", ");
		sb.append("SOURCE_ID").append(", ");
		sb.append("IS_ATEXT").append(" , ");
		sb.append("ID_VERIFIED").append(", ");
		sb.append("HAS_LINKED_EMAIL").append(", ");
		sb.append("PROFILE_PIC_URL").append(", ");
		sb.append("PROFILE_PIC_MIME").append(", ");
		sb.append("RANK");
		sb.append(" ) ");
		sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		final SQLiteStatement ret = obtainStatement(sb.toString());
		try {
			// Required because the statement is shared: without this step, a field skipped below
			// as null or -1 would keep the previous row's value instead of becoming NULL.
			ret.clearBindings();
			// An id of -1 counts as absent, so position 1 stays unbound and _id is inserted as
			// NULL.
			if (sc.getId() != -1) {
				ret.bindLong(1, sc.getId());
			}
			if (sc.getUserId() != -1) {
				ret.bindLong(2, sc.getUserId());
			}
			if (sc.getFirstName() != null) {
				// Names are passed through STMUtil.capitalize before storage, while the other text
				// fields are stored as given.
				ret.bindString(3, STMUtil.capitalize(sc.getFirstName()));
			}
			if (sc.getLastName() != null) {
				ret.bindString(4, STMUtil.capitalize(sc.getLastName()));
			}
			if (sc.getPrimarySpecialty() != null) {
				ret.bindString(5, sc.getPrimarySpecialty());
			}
			if (sc.getCity() != null) {
				ret.bindString(6, sc.getCity());
			}
			if (sc.getState() != null) {
				ret.bindString(7, sc.getState());
			}
			if (sc.getKeyIdentifier() != null) {
				ret.bindString(8, sc.getKeyIdentifier());
			}
			ret.bindLong(9, sc.getDataSourceId());
			// Booleans are stored as 1 for true and 0 for false.
			ret.bindLong(10, sc.isATextUser() ? 1 : 0);
			ret.bindLong(11, sc.isIdVerified() ? 1 : 0);
			ret.bindLong(12, sc.hasLinkedEmail() ? 1 : 0);
			if (sc.getProfilePicUrl() != null) {
				ret.bindString(13, sc.getProfilePicUrl());
			}
			if (sc.getProfilePicMimeType() != null) {
				ret.bindString(14, sc.getProfilePicMimeType());
			}
			ret.bindLong(15, sc.getRank());

		} catch (final Exception e) {
			EPOCLogger.e("failed to insert colleague " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Inserts a colleague row with twenty-eight columns. Placeholder n binds the n-th name in the
	 * list, so adding a column means adding a name, a placeholder and a bind at the matching
	 * index.
	 */
	public SQLiteStatement getInsertColleagueStatement(
			final STColleague colleague) {
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(colleague.getTableName()).append(" (");
		sb.append("_id").append(", ");
		sb.append("USER_ID").append(", ");
		sb.append("FIRST_NAME").append(", ");
		sb.append("LAST_NAME").append(", ");
		sb.append("PRIMARY_SPECIALTY").append(", ");
		sb.append("SECONDARY_SPECIALTY")
				.append(", ");
		sb.append("OCCUPATION_ID").append(", ");
		sb.append("CITY").append(", ");
		sb.append("STATE").append(", ");
		sb.append("PENDING").append(", ");
		sb.append("HIDDEN").append(", ");
		sb.append("BLOCKED").append(", ");
		sb.append("BLOCKED_BY_COLLEAGUE")
				.append(", ");
		sb.append("PROFILE_PIC_URL").append(", ");
		sb.append("PROFILE_PIC_MIME").append(", ");
		sb.append("IS_COLLEAGUE").append(", ");
		sb.append("IS_ENTERPRISE").append(", ");
		sb.append("BUSYUNTILDATE").append(",");
		sb.append("ROLES").append(", ");
		sb.append("REFIDS").append(", ");
		sb.append("NOTIFIED").append(", ");
		sb.append("INITIALIZED").append(", ");
		sb.append("ESTABLISHED_DATE").append(", ");
		sb.append("MESSAGE").append(", ");
		sb.append("INVITATION_CRITERIA").append(", ");
		sb.append("IS_NEW").append(", ");
		sb.append("IS_WIPE_ENABLED").append(", ");
		sb.append("RETAIN_DAYS");
		sb.append(") ");
		sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		final SQLiteStatement ret = obtainStatement(sb.toString());
		try {
			ret.clearBindings();
			if (colleague.getId() != -1) {
				ret.bindLong(1, colleague.getId());
			}
			if (colleague.getUserId() != -1) {
				ret.bindLong(2, colleague.getUserId());
			}
			if (colleague.getFirstName() != null) {
				ret.bindString(3, STMUtil.capitalize(colleague.getFirstName()));
			}
			if (colleague.getLastName() != null) {
				ret.bindString(4, STMUtil.capitalize(colleague.getLastName()));
			}
			if (colleague.getPrimarySpecialty() != null) {
				ret.bindString(5, colleague.getPrimarySpecialty());
			}
			if (colleague.getSecondarySpecialty() != null) {
				ret.bindString(6, colleague.getSecondarySpecialty());
			}
			// Numeric fields such as the occupation id are bound on every call and have no absent
			// value, unlike the -1 checks used for the ids.
			ret.bindLong(7, colleague.getOccupationId());
			if (colleague.getCity() != null) {
				ret.bindString(8, colleague.getCity());
			}
			if (colleague.getState() != null) {
				ret.bindString(9, colleague.getState());
			}
			ret.bindLong(10, colleague.getPending());
			ret.bindLong(11, colleague.getHidden());
			ret.bindLong(12, colleague.getBlocked());
			ret.bindLong(13, colleague.getBlockedByColleague());
			if (colleague.getProfilePicUrl() != null) {
				ret.bindString(14, colleague.getProfilePicUrl());
			}
			if (colleague.getProfilePicMimeType() != null) {
				ret.bindString(15, colleague.getProfilePicMimeType());
			}
			ret.bindLong(16, colleague.getIsColleague());
			ret.bindLong(17, colleague.isEnterprise());
			if (colleague.getBusyUntilDate() != null) {
				ret.bindString(18, colleague.getBusyUntilDate());
			}
			if (colleague.getRolesString() != null) {
				ret.bindString(19, colleague.getRolesString());
			}
			if (colleague.getRefIdsString() != null) {
				ret.bindString(20, colleague.getRefIdsString());
			}
			ret.bindLong(21, colleague.getNotified());
			ret.bindLong(22, colleague.getInitialized());
			if (colleague.getEstablishedDate() != null) {
				ret.bindString(23, colleague.getEstablishedDate());
			}
			if (colleague.getMessage() != null) {
				ret.bindString(24, colleague.getMessage());
			}
			ret.bindString(25, colleague.getInvitationCriteriasString());
			// Flags from boolean getters become 1 or 0, while the flags at positions 10 to 13, 16,
			// 21 and 22 are bound exactly as their getters return them.
			ret.bindLong(26, colleague.isNew() ? 1 : 0);
			ret.bindLong(27, colleague.isWipeEnabled() ? 1 : 0);
			ret.bindLong(28, colleague.getRetainDays());

		} catch (final Exception e) {
			EPOCLogger.e("failed to insert colleague " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Inserts a message row with eight columns. String.format only joins the column names here,
	 * and no row data passes through it.
	 */
	public SQLiteStatement getInsertMessageStatement(final STMessage message) {
		String mBodyFormatSpecifier = "%s, %s, %s, %s, %s, %s, %s, %s";
		final String sqlFragment = String.format(mBodyFormatSpecifier,
				"_id",
				"MESSAGE_THREAD_ID",
				"SENDER_ID",
				"SENT_DATE",
				"IS_NORMAL",
				"STATE",
				"IS_DRAFT_THREAD",
				"REAL_MESSAGE_ID");
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(message.getTableName())
				.append(" (").append(sqlFragment).append(") ");
		sb.append(" VALUES(?,?,?,?,?,?,?,?);");
		final SQLiteStatement ret = obtainStatement(sb.toString());
		try {
			ret.clearBindings();
			// Unlike the colleague inserts, the id is bound every time, so no value makes it NULL.
			ret.bindLong(1, message.getMessageId());
			ret.bindLong(2, message.getMessageThreadId());
			ret.bindLong(3, message.getSenderId());
			if (message.getSentDate() != null) {
				ret.bindString(4, message.getSentDate());
			}
			ret.bindLong(5, message.isNormalMessage() ? 1 : 0);
			ret.bindLong(6, message.getState());
			ret.bindLong(7, message.isDraftThread() ? 1 : 0);
			ret.bindLong(8, message.getRealMessageId());

		} catch (final Exception e) {
			EPOCLogger.e("failed to insert message " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Inserts a message segment with twelve columns. There is no _id column in the list, so the
	 * row has no explicit key, and MESSAGE_ID links it to its message.
	 */
	public SQLiteStatement getInsertSegmentStatement(
			final STMessageSegment segment) {
		final String sqlFragment = String.format(
				" (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) ",
				"MESSAGE_ID",
				"FRAGMENT_TYPE",
				"CONTENT_ID",
				"FRAGMENT_TEXT",
				"USER_IDS",
				"ORDERED_BY",
				"STATE",
				"VARIANTS",
				"WIDTH",
				"HEIGHT",
				"EXPIRATION_DATE",
				"DEFAULT_TEXT");
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(segment.getTableName())
				.append(sqlFragment);
		sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
		final SQLiteStatement ret = obtainStatement(sb.toString());
		try {
			ret.clearBindings();
			ret.bindLong(1, segment.getMessageId());
			if (segment.getFragmentType() != null) {
				ret.bindString(2, segment.getFragmentType());
			}
			if (segment.getContentId() != null) {
				ret.bindString(3, segment.getContentId());
			}
			if (segment.getFragmentText() != null) {
				ret.bindString(4, segment.getFragmentText());
			}
			if (segment.getUserIDs() != null) {
				ret.bindString(5, segment.getUserIDs());
			}
			ret.bindLong(6, segment.getOrderedBy());
			ret.bindLong(7, segment.getState());
			if (segment.getVariantsString() != null) {
				ret.bindString(8, segment.getVariantsString());
			}
			ret.bindLong(9, segment.getWidth());
			ret.bindLong(10, segment.getHeight());
			if (segment.getExpirationDate() != null) {
				ret.bindString(11, segment.getExpirationDate());
			}
			if (segment.getDefaultText() != null) {
				ret.bindString(12, segment.getDefaultText());
			}

		} catch (final Exception e) {
			EPOCLogger.e("failed to insert segment " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Inserts a message thread with thirteen columns. Positions 1, 2, 4, 7 and 10 to 13 are bound
	 * every call; only the text fields can be left NULL.
	 */
	public SQLiteStatement getInsertThreadStatement(final STMessageThread thread) {
		final String sqlFragment = String
				.format(" (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) ",
						"_id",
						"REF_USER_ID",
						"SUBJECT",
						"LAST_MESSAGE_ID",
						"LAST_MESSAGE_DATE",
						"LAST_MESSAGE_SHORT_BODY",
						"LAST_NORMAL_MESSAGE_ID",
						"LAST_NORMAL_MESSAGE_DATE",
						"LAST_NORMAL_MESSAGE_SHORT_BODY",
						"NOTIFICATIONON",
						"CREATED_BY",
						"STATE",
						"REAL_THREAD_ID");
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(thread.getTableName())
				.append(sqlFragment);
		sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");

		final SQLiteStatement ret = obtainStatement(sb.toString());
		try {
			ret.clearBindings();
			ret.bindLong(1, thread.getThreadId());
			ret.bindLong(2, thread.getReferanceUser());
			if (thread.getSubject() != null) {
				ret.bindString(3, thread.getSubject());
			}
			ret.bindLong(4, thread.getLastMessageId());
			if (thread.getLastMessageDate() != null) {
				ret.bindString(5, thread.getLastMessageDate());
			}
			if (thread.getLastMessageShortBody() != null) {
				ret.bindString(6, thread.getLastMessageShortBody());
			}
			ret.bindLong(7, thread.getLastNormalMessageId());
			if (thread.getLastNormalMessageDate() != null) {
				ret.bindString(8, thread.getLastNormalMessageDate());
			}
			if (thread.getLastNormalMessageShortBody() != null) {
				ret.bindString(9, thread.getLastNormalMessageShortBody());
			}
			ret.bindLong(10, thread.getNotificationOn());
			ret.bindLong(11, thread.getCreatedBy());
			ret.bindLong(12, thread.getState());
			ret.bindLong(13, thread.getRealThreadId());
		} catch (final Exception e) {
			EPOCLogger.e("failed to insert thread " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Deletes every row whose column value is in args. With three args the SQL ends "IN (?,?,?)",
	 * and each different length compiles and caches its own statement. tableName and columnName
	 * are placed in the SQL text as given, while the values are bound as strings. args must not be
	 * null, because its length is read before the try block.
	 */
	public SQLiteStatement getDeleteRecordsStatement(
			final String tableName, final String columnName,
			final String[] args) {
		final SQLiteStatement row = obtainStatement("DELETE FROM " + tableName
				+ " WHERE " + columnName + " IN ("
				+ buildBindString(args.length) + ")");
		try {
			row.clearBindings();
			for (int i = 0; i < args.length; i++) {
				// SQLite placeholders are 1-based, so args[0] binds to position 1.
				row.bindString(i + 1, args[i]);
			}
		} catch (final Exception e) {
			EPOCLogger.e("Failed to build SQLiteStatement : " + e.getMessage());
		}
		return row;
	}

	/**
	 * Wraps each element in quote and separates the elements with sSep. For example, {"a","b"}
	 * with ',' and '\'' gives 'a','b'. An empty array gives an empty string.
	 */
	public static String strJoin(final String[] aArr, final char sSep,
			final char quote) {
		final StringBuilder sbStr = new StringBuilder();
		for (int i = 0, il = aArr.length; i < il; i++) {
			if (i > 0)
				sbStr.append(sSep);
			sbStr.append(quote).append(aArr[i]).append(quote);
		}
		return sbStr.toString();
	}

	/**
	 * Returns size question marks separated by commas, for example 3 gives "?,?,?". A size of zero
	 * or less gives an empty string.
	 */
	public static String buildBindString(final int size) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(SqlStatementFactory.COMMA);
			}
			sb.append(SqlStatementFactory.QUESTIONMARK);
		}
		return sb.toString();
	}

	/**
	 * After this call, statements handed out earlier are closed, and the next obtainStatement
	 * compiles a fresh one.
	 */
	public void cleanup() {
		for (final Map.Entry<String, SQLiteStatement> entry : mCache.entrySet()) {
			if (entry.getValue() != null) {
				entry.getValue().close();
			}
		}
		mCache.clear();
	}

}
