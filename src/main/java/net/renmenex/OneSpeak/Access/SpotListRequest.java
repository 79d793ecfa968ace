/*
 * Fetches spot list changes from the server and applies them to the local database.
 * buildSpotListRequest sends the device id plus the stored version string from VERSION_TBL.
 * applySpotChanges reads the response that was set on that request, one comma-separated command
 * per line. It applies spot inserts, updates, deletes and a new version inside a single
 * transaction, so either all of them are kept or none are.
 */
package net.renmenex.OneSpeak.Access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.renmenex.OneSpeak.OneSpeakHelper;
import net.renmenex.OneSpeak.Database.DatabaseHelper;
import net.renmenex.OneSpeak.Database.LocationTable;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

/**
 * スポットリスト要求
 * 
 */
public final class SpotListRequest {

	/** 要求パス */
	private static final String PATH = "/api/spot/list";
	/** リクエストタイプ */
	private static final int REQUEST_TYPE = RequestSender.TYPE_POST;

	/** デバイスIDKEY */
	private static final String DEVICE_ID_KEY = "device_id";
	/** 日付KEY */
	private static final String DATE_KEY = "date";
	/** 追加動作 */
	private static final String ADD_OP = "a";
	/** 変更動作 */
	private static final String MODIFY_OP = "m";
	/** 削除動作 */
	private static final String DELETE_OP = "d";
	/** 更新動作 */
	private static final String UPDATE_OP = "UPDATE";

	/**
	 * リクエスト作成
	 * 
	 * @param context
	 *            コンテキスト
	 * @return リクエスト情報
	 */
	public static final AccessRequest buildSpotListRequest(Context context) {
		AccessRequest request = new AccessRequest();

		// 登録IDを取得
		final String deviceIdStr = RegistrationPrefs
				.getRegistrationId(context);

		// 現在設定バージョンを取得
		String timestampStr = null;
		// The version is stored in VERSION_TBL under VERSION_ID 2. The UPDATE command in
		// applySpotChanges rewrites the same row.
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		if (db != null) {
			String sql = "SELECT " + "VERSION " + "FROM " + "VERSION_TBL "
					+ "WHERE " + "VERSION_ID = " + 2L;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				timestampStr = cursor.getString(0);
			}
			cursor.close();

			db.close();
		}

		request.setUrl(OneSpeakHelper.buildServerUrl(context, PATH));
		request.setType(REQUEST_TYPE);

		request.addParam(DEVICE_ID_KEY, deviceIdStr);
		// If no version row is stored, the date field is left out entirely rather than sent empty.
		if (timestampStr != null) {
			request.addParam(DATE_KEY, timestampStr);
		}

		return request;
	}

	/**
	 * 取得したリスト変更分をDBに適用する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param request
	 *            リクエスト情報
	 */
	public static final void applySpotChanges(Context context,
			AccessRequest request) {
		String respStr = request.getResponse();
		// Line endings are normalised so that CRLF, CR and LF responses all split the same way.
		respStr = respStr.replace("\r\n", "\n");
		respStr = respStr.replace("\r", "\n");
		String[] lines = respStr.split("\n");

		// DB開く
		boolean allApplied = true;
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		// トランザクション開始
		db.beginTransaction();

		// 処理続行フラグ
		boolean result = true;
		for (String line : lines) {
			// 空行は無視
			String[] cmds = line.split(",");
			// A blank line splits into a single empty field, so any line with one field or fewer
			// is skipped.
			if (cmds.length <= 1) {
				continue;
			}

			if (UPDATE_OP.equals(cmds[0])) {
				// 設定バージョン更新
				OneSpeakHelper.logDebug("TIMESTAMP:" + cmds[1]);

				// DB更新
				ContentValues values = new ContentValues();
				values.put("VERSION", cmds[1]);
				int updateCount = db.update("VERSION_TBL", values,
						"VERSION_ID" + " = ?",
						new String[] { String.valueOf(2L) });
				// An update that touches zero rows still counts as success here. Only a negative
				// count fails.
				result = updateCount >= 0;
			} else {
				// A spot line needs 8 fields: op, id, type, lat, lon, bssid, radius,
				// repeat. Extra fields are ignored.
				if (cmds.length < 8) {
					// 想定外のコマンドは無視
					continue;
				}

				// String.split drops trailing empty fields. A spot line that ends in an empty
				// repeat value therefore has fewer than 8 fields and was skipped above.
				final String opStr = cmds[0];
				final String spotIdStr = cmds[1];
				final String typeStr = cmds[2];
				final String latitudeStr = cmds[3];
				final String longitudeStr = cmds[4];
				final String bssidStr = cmds[5];
				final String rangeStr = cmds[6];
				final String repeatStr = cmds[7];

				// A line with 8 or more fields but an unknown op leaves result unchanged. result
				// can only be true at that point, because any false result has already ended the
				// loop.
				if (ADD_OP.equals(opStr)) {
					OneSpeakHelper.logDebug("ADD   :" + line);

					result = LocationTable.insertLocation(db, spotIdStr,
							typeStr, latitudeStr, longitudeStr,
							bssidStr, rangeStr, repeatStr);
				} else if (MODIFY_OP.equals(opStr)) {
					OneSpeakHelper.logDebug("MODIFY:" + line);

					result = LocationTable.updateLocation(db, spotIdStr,
							typeStr, latitudeStr, longitudeStr,
							bssidStr, rangeStr, repeatStr);
				} else if (DELETE_OP.equals(opStr)) {
					OneSpeakHelper.logDebug("DELETE :" + line);

					result = LocationTable.deleteLocation(db, spotIdStr);
				}
			}

			if (result == false) {
				allApplied = false;
				break;
			}
		}

		// 処理が問題なく完了した場合のみTRAN有効にする
		if (allApplied) {
			// Without this call, endTransaction rolls back. One failed line therefore discards
			// every change from this response, including a version update.
			db.setTransactionSuccessful();
		}

		// トランザクション終了
		db.endTransaction();

		// DB閉じる
		db.close();
	}
}
