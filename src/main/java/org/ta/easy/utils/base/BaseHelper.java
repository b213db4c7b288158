/*
 * Wraps an SQLiteBase with typed reads and writes for the services, messages, settings and
 * companies tables. Writers forward ContentValues, skipping empty ones for settings and companies.
 * Readers build a query with "?" placeholders, turn each cursor row into a Message,
 * TaxiServiceSettings, TaxiServiceInfo or TaxiService, and close the cursor. Settings and service
 * info share one table and are told apart by the val column, "setup" or "info".
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;

public final class BaseHelper {

	private SQLiteBase mSQLiteBase;

	public BaseHelper(Context context) {
		mSQLiteBase = new SQLiteBase(context);
	}

	public void addService(ContentValues data) {
		mSQLiteBase.insert(ServicesTable.getTableName(), data);
	}

	public long addMessage(ContentValues data) {
		return mSQLiteBase.insert(MessagesTable.getTableName(), data);
	}

	public void addSettings(ContentValues data) {
		// Empty ContentValues are ignored instead of being passed to replace.
		if (data.size() > 0) {
			mSQLiteBase.replace(SettingsTable.getTableName(), data);
		}
	}

	public void addCompany(ContentValues data) {
		if (data.size() > 0) {
			mSQLiteBase.replace(CompanyTable.getTableName(), data);
		}
	}

	/**
	 * Only rows with type 0 are returned, highest srv_id first; an orderId of 0 or below drops the
	 * order filter. For example, orderId 7 yields "ord= ? and type= ?" with {"7","0"}.
	 */
	public List<Message> getMessages(int orderId) {
		String filter = "";
		String[] params;
		// single
		if (orderId > 0) {
			filter = MessagesTable.Columns.ORDER_ID + "= ? and " + MessagesTable.Columns.TYPE + "= ?";
			params = new String[]{ String.valueOf(orderId), String.valueOf(0) };
		} else { // all
			filter = MessagesTable.Columns.TYPE + "= ?";
			params = new String[]{ String.valueOf(0) };
		}
		List<Message> list = new ArrayList<>();
		Cursor cursor = mSQLiteBase.query(MessagesTable.getTableName(), MessagesTable.getProjection(), filter, params, MessagesTable.Columns.ID + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(new Message(cursor));
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	public Message getMessage(long id) {
		String filter = "";
		Message message = null;

		// An id of 0 or below skips the query and returns null.
		if (id > 0L) {
			filter = MessagesTable.Columns.ROWID + "= ? and " + MessagesTable.Columns.TYPE + "= ?";

			String[] params = new String[]{ String.valueOf(id), String.valueOf(0) };
			Cursor cursor = mSQLiteBase.query(MessagesTable.getTableName(), MessagesTable.getProjection(), filter, params, null);

			if (cursor != null) {
				// If several rows match, each overwrites the last, so the final row wins.
				while (cursor.moveToNext()) {
					message = new Message(cursor);
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return message;
	}

	public TaxiServiceSettings getSettings() {
		TaxiServiceSettings settings = null;
		String filter = "val= ?";
		String[] params = new String[]{ "setup" };

		Cursor cursor = mSQLiteBase.query(SettingsTable.getTableName(), SettingsTable.getProjection(), filter, params, null);

		if (cursor != null) {
			try {
				// A JSONException from a row ends the loop; the method then returns the settings
				// built before it, or null.
				while (cursor.moveToNext()) {
					settings = new TaxiServiceSettings(cursor);
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (JSONException e) {
				e.fillInStackTrace();
			}
		}
		return settings;
	}

	public TaxiServiceInfo getInfo() {
		TaxiServiceInfo info = null;
		String filter = "val= ?";
		String[] params = new String[]{ "info" };

		Cursor cursor = mSQLiteBase.query(SettingsTable.getTableName(), SettingsTable.getProjection(), filter, params, null);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					info = new TaxiServiceInfo(cursor);
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (JSONException e) {
				e.fillInStackTrace();
			}
		}
		return info;
	}

	public List<TaxiService> getCompanies() {
		List<TaxiService> list = new ArrayList<>();

		// No filter or sort order is given, so rows come back in whatever order SQLite returns.
		Cursor cursor = mSQLiteBase.query(CompanyTable.getTableName(), CompanyTable.getProjection(), null, null, null);

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					list.add(new TaxiService(cursor));
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (JSONException e) {
				e.fillInStackTrace();
			}
		}
		return list;
	}

	public TaxiService getCompanies(int id) {
		// A blank TaxiService is returned, not null, when id is 0 or below or no row matches.
		TaxiService service = new TaxiService();

		String filter = CompanyTable.Columns.ID + "= ?";
		String[] params = new String[]{ String.valueOf(id) };
		if (id > 0) {
			Cursor cursor = mSQLiteBase.query(CompanyTable.getTableName(), CompanyTable.getProjection(), filter, params, null);

			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						service = new TaxiService(cursor);
					}
					if (!cursor.isClosed()) {
						cursor.close();
					}
				} catch (JSONException e) {
					e.fillInStackTrace();
				}
			}
		}
		return service;
	}

}
