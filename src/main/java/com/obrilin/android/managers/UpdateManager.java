/*
 * Turns a JSON command string from the server into ManualUpdate objects, sorts them and groups
 * them by their group name. Parsing goes through createCommandsJSON, then each command is passed
 * to getCommandAndCreateManualUpdate, which starts a branding download for BRANDING commands
 * instead of returning an update. Metadata updates are not grouped: they are written straight to
 * the master data source. Branding downloads and metadata writes use mContext, which only the
 * Context constructor sets.
 */
package com.obrilin.android.managers;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.MasterDataSourceFactory;
import com.obrilin.android.domain.ManualFactory;
import com.obrilin.android.domain.ManualUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager {

    private static Logger log = LoggerFactory.getLogger(UpdateManager.class);

	private static UpdateManager instance;
    private static final String TAG = "UpdateManager";

	private Context mContext;

	/**
	 * Lazily creates one shared instance. Only the context from the first call is kept, and later
	 * arguments are ignored.
	 */
	public static UpdateManager getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateManager(context);
		}
		return instance;
	}

	public UpdateManager(Context context) {
        mContext = context;
    }
    public UpdateManager() {
    }


    /**
     * Returns an empty list for an empty string or unparseable JSON. Otherwise it returns one
     * update per non-branding command, in the order defined by ManualUpdate's own ordering.
     */
    public List<ManualUpdate> createUpdatesFromCommandString(String commandString) {
        JSONArray commands = createCommandsJSON(commandString);
        List<ManualUpdate> mUpdates = new ArrayList<ManualUpdate>();

        if (commands != null) {
            for (int i=0 ; i < commands.length(); i++) {
                ManualUpdate update = getCommandAndCreateManualUpdate(commands, i);
                if (update != null) {
                    mUpdates.add(getCommandAndCreateManualUpdate(commands, i));
                }
            }
            Collections.sort(mUpdates);
        }

        return mUpdates;
    }

	/**
	 * Groups keep the order in which each group first appears in the sorted list. For example,
	 * sorted updates in groups A, B, A give the keys A then B, with A holding two updates.
	 */
	public LinkedHashMap<String, List<ManualUpdate>> getGroupedUpdatesFromCommandString(
			String commandString) {

        log.error(commandString);

		List<ManualUpdate> mUpdates = createUpdatesFromCommandString(commandString);

		LinkedHashMap<String, List<ManualUpdate>> mGroupedUpdates = new LinkedHashMap<String, List<ManualUpdate>>();

		for (ManualUpdate update : mUpdates) {

            // Metadata updates open, update and close the master data source one update at a time,
            // and never appear in the returned map.
            if (update.getAction().equalsIgnoreCase("metadata")) {
                MasterDataSource masterDataSource = MasterDataSourceFactory.masterDataSource(mContext);
                masterDataSource.open();
                masterDataSource.updateManual(ManualFactory.createManualFromUpdate(update));
                masterDataSource.close();
            } else {
                // Insert update into its group
                String updateGroup = update.getGroup();

                if (mGroupedUpdates.containsKey(updateGroup)) {
                    mGroupedUpdates.get(updateGroup).add(update);
                } else {
                    List<ManualUpdate> manualGroup = new ArrayList<ManualUpdate>();
                    manualGroup.add(update);
                    mGroupedUpdates.put(updateGroup, manualGroup);
                }
            }
		}

		return mGroupedUpdates;
	}

    /**
     * An empty string gives an empty array rather than null. Malformed JSON, or JSON without a
     * "commands" array, is logged and yields null.
     */
    private JSONArray createCommandsJSON(String commandString) {
        JSONArray commands = null;
        try {
            if(!commandString.equals("")){
                commands = new JSONObject(commandString).getJSONArray("commands");
            } else {
                commands = new JSONArray();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Error with command string: " + commandString);
        }
        return commands;
    }

    /**
     * Returns null for branding commands and for entries that are not JSON objects, so callers
     * must skip nulls.
     */
    private ManualUpdate getCommandAndCreateManualUpdate(JSONArray commands, int i) {
        try {
            JSONObject command = commands.getJSONObject(i);
            if (!isBranding(command)) {
                return new ManualUpdate(commands.getJSONObject(i));
            } else {
                UpdateRequestManager.downloadBranding(command, mContext);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A command without a "code" string throws an unchecked AndroidRuntimeException, which is not
     * caught by the JSONException handlers above and aborts the whole parse.
     */
    private boolean isBranding(JSONObject command) {
        try {
            return (command.getString("code").equals("BRANDING"));
        } catch (JSONException e) {
            throw new AndroidRuntimeException(e);
        }
    }

}
