/*
 * Reads and writes the manual and config_data tables of the database that MasterDatabaseHelper
 * manages. It turns rows into Manual objects through ManualFactory and turns Manual objects back
 * into rows through getContentValues. Callers must call open first, because every data method uses
 * the database field that open sets. The listing and JSON methods are built on getAllManuals.
 */
package com.obrilin.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.ManualFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterDataSource {

	private MasterDatabaseHelper dbHelper;
	protected SQLiteDatabase database;

	@Inject
	public MasterDataSource() {
	}

	public MasterDataSource(Context ctx) {
		dbHelper = new MasterDatabaseHelper(ctx);
	}

	/**
	 * Leaves database unchanged when there is no helper or when the file is locked.
	 */
	public void open() {
		if (dbHelper != null) {
			try {
				database = dbHelper.getWritableDatabase();
			} catch (SQLiteDatabaseLockedException e) {
			}
		}
	}

	public void close() {
		dbHelper.close();
	}

	public void createManual(Manual manual) {
		ContentValues cv = manual.getContentValues();
		database.insert("manual", null, cv);
	}

	public void updateManual(Manual manual) {
		ContentValues cv = manual.getContentValues();
		// Rows are matched on code and revision_id, the composite primary key of the manual table,
		// so at most one row changes.
		database.update("manual", cv, "code = ? AND revision_id = ?", new String[] { manual.getCode(), manual.getRevisionId() });
	}

	public boolean deleteManual(Manual manual) {
		int num = database.delete("manual", "code = ? AND revision_id = ?", new String[] { manual.getCode(), manual.getRevisionId() });
		// True only when a row with that key existed.
		return num > 0;
	}

	public Manual getManualForCodeAndRevisionId(String code, String revisionId) {
		// only return one manual
		Cursor rs = database.rawQuery("select * from manual where code = ? and revision_id = ?", new String[] { code, revisionId });
		rs.moveToFirst();
		Manual m = ManualFactory.createManualFromCursor(rs);
		rs.close();
		return m;
	}

	/**
	 * Keeps the first row, then lets each later row replace it whenever isEffectiveComparedTo says
	 * so; returns null when the code has no rows.
	 */
	public Manual getCurrentlyActiveManualForCode(String code) {
		Cursor rs = database.rawQuery("select * from manual where code = ?", new String[] { code });
		Manual currentManual = null;
		while (rs.moveToNext()) {
			Manual m = ManualFactory.createManualFromCursor(rs);
			if (currentManual != null && m.isEffectiveComparedTo(currentManual)) {
				currentManual = m;
			} else if (currentManual == null) {
				currentManual = m;
			}
		}
		rs.close();
		return currentManual;
	}

	public List<Manual> getAllManuals() {
		Cursor rs = database.rawQuery("select * from manual order by sort_key", null);
		List<Manual> allManuals = new ArrayList<Manual>();
		while (rs.moveToNext()) {
			Manual m = ManualFactory.createManualFromCursor(rs);
			allManuals.add(m);
		}
		rs.close();
		return allManuals;
	}

	public Map<String, List<Manual>> getAllManualsGrouped() {
		List<Manual> manuals = getAllManuals();
		// LinkedHashMap keeps groups in the order each first appears in sort_key order: manuals
		// A(g1), B(g2), C(g1) give g1=[A,C] and then g2=[B].
		Map<String, List<Manual>> groupedManuals = new LinkedHashMap<String, List<Manual>>();
		for (Manual m : manuals) {
			String group = m.getGroup();
			if (groupedManuals.containsKey(group)) {
				groupedManuals.get(group).add(m);
			} else {
				List<Manual> manualsList = new ArrayList<Manual>();
				manualsList.add(m);
				groupedManuals.put(group, manualsList);
			}
		}
		return groupedManuals;
	}

	public void setBrandingLastUpdate(String lastUpdate) {
		Cursor rs = database.rawQuery("update config_data set value = ? where key = ?", new String[] { lastUpdate, "branding" });
		// rawQuery runs the update only when the cursor is stepped, so this move is what applies
		// it.
		rs.moveToLast();
		rs.close();
	}

	public String getBrandingLastUpdate() {
		// Returned when no branding row exists; the helper seeds that row with the same value.
		String lastUpdate = "0";
		Cursor rs = database.rawQuery("select value from config_data where key = ?", new String[] { "branding" });
		if (rs.moveToFirst()) {
			lastUpdate = rs.getString(0);
		}
		rs.close();
		return lastUpdate;
	}

	public String getAllManualsJSON() {
		try {
			JSONArray manualArray = new JSONArray();

			// The array opens with a pseudo-entry coded BRANDING that carries the branding
			// timestamp, followed by one object per manual in sort_key order.
			JSONObject brandingLastUpdate = new JSONObject();
			brandingLastUpdate.put("code", "BRANDING");
			brandingLastUpdate.put("lastUpdate", getBrandingLastUpdate());
			manualArray.put(brandingLastUpdate);

			for (Manual m : getAllManuals()) {
				manualArray.put(m.getManualJSON());
			}

			JSONObject root = new JSONObject();
			root.put("manuals", manualArray);
			return root.toString();
		} catch (JSONException e) {
		}

		// Reached only when building the JSON throws.
		return "";
	}
}
