/*
 * Keeps spots in a HashMap keyed by string and can persist the whole map to one private app file
 * by Java serialization. findMatchingSpots tests a position against each enabled spot's radius and
 * repeat interval. loadSpots replaces the map from the file, and saveSpots writes the current map
 * back. A failed read deletes the file and leaves an empty map.
 */
package net.renmenex.OneSpeak;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * スポットリスト管理
 * 
 */
public final class SpotListStore {

	private static final String FILE_NAME = "__#onespeak_spot_list__.dat";

	/**
	 * The map is replaced as a whole by resetSpots and by loading. Each fallback path installs a
	 * new empty map.
	 */
	private HashMap<String, OneSpeakSpotInfo> spots = null;

	public SpotListStore() {
		resetSpots();
	}

	private final void resetSpots() {
		spots = new HashMap<String, OneSpeakSpotInfo>();
	}

	private int count() {
		return spots.size();
	}

	private OneSpeakSpotInfo getSpot(String key) {
		return spots.get(key);
	}

	private OneSpeakSpotInfo removeSpot(String key) {
		return spots.remove(key);
	}

	private void putSpot(String key, OneSpeakSpotInfo spot) {
		spots.put(key, spot);
	}

	/**
	 * Disables each spot in place. The entries stay in the map, so they are still saved.
	 */
	private void deactivateAll() {
		Set<String> keySet = spots.keySet();
		for (String key : keySet) {
			OneSpeakSpotInfo spot = spots.get(key);
			spot.setEnabled(false);
		}
	}

	/**
	 * With isAll set, every enabled spot in range whose repeat interval has passed is
	 * returned. Without it, at most one key is returned: the nearest enabled spot in range, and
	 * only if that spot is due.
	 */
	private ArrayList<String> findMatchingSpots(double latitude,
			double longitude, boolean isAll) {
		ArrayList<String> matchSpotList = new ArrayList<String>();
		float nearestLength = -1;
		String nearestKey = null;

		// 全スポットを検索
		Set<String> keySet = spots.keySet();
		for (String key : keySet) {
			OneSpeakHelper.logDebug("spotId=" + key);

			OneSpeakSpotInfo spot = spots.get(key);

			// 有効状態チェック
			if (spot.isEnabled() == false) {
				continue;
			}
			// 緯度経度チェック
			if (spot.getLatitude() > 360 || spot.getLongitude() > 360) {
				continue;
			}

			// スポットまでの距離を取得
			float[] results = new float[3];
			// distanceBetween writes the distance in meters to results[0], which is compared with
			// the spot's radius. A spot exactly at its radius does not match.
			Location.distanceBetween(latitude, longitude, spot.getLatitude(),
					spot.getLongitude(), results);

			if (results[0] < spot.getRadius()) {
				// 内側！
				OneSpeakHelper.logDebug("    MATCH");

				if (isAll == true) {
					// 再通知判定
					long nowLong = System.currentTimeMillis();
					// The repeat duration is multiplied by 1000 before it is added to the last
					// notify time. For a last notify of 1,000,000 and a duration of 60, the spot
					// is due from 1,060,000 on.
					long notifyLong = spot.getLastNotify()
							+ spot.getRepeatDuration() * 1000L;
					if (notifyLong <= nowLong) {
						matchSpotList.add(key);
					}
				} else {
					// 距離が一番小さい場所を探す
					if (nearestKey == null || nearestLength > results[0]) {
						nearestLength = results[0];
						nearestKey = key;

						OneSpeakHelper.logDebug("      Nearest spot change");
					}
				}
			}
		}
		// The nearest spot is chosen even when it is not due. A farther spot that is due is then
		// not returned.
		if (isAll == false) {
			// 再通知チェック
			if (nearestKey != null) {
				OneSpeakSpotInfo spot = spots.get(nearestKey);

				// 再通知判定
				long nowLong = System.currentTimeMillis();
				long notifyLong = spot.getLastNotify()
						+ spot.getRepeatDuration() * 1000L;
				if (notifyLong <= nowLong) {
					matchSpotList.add(nearestKey);
				}
			}
		}
		return matchSpotList;
	}

	/**
	 * ファイル読み込み
	 * 
	 */
	private void loadSpots(Context context) {
		File file = context.getFileStreamPath(FILE_NAME);
		if (file.exists() == false) {
			resetSpots();
			return;
		}

		FileInputStream fis = null;
		try {
			fis = context.openFileInput(FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			readSpots(ois);
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fis != null) fis.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// Any failure to open or deserialize, including a class mismatch, deletes the file and
			// starts over with an empty map.
			context.deleteFile(FILE_NAME);
			resetSpots();
		}
	}

	private final void readSpots(ObjectInputStream ois)
			throws OptionalDataException, ClassNotFoundException, IOException {
		spots = (HashMap<String, OneSpeakSpotInfo>) ois.readObject();
	}

	/**
	 * ファイル書き出し
	 * 
	 */
	private void saveSpots(Context context) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE overwrites the file with the whole current map each time. A failure is
			// only logged and leaves the map in memory untouched.
			fos = context.openFileOutput(FILE_NAME,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(spots);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fos != null) fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
}
