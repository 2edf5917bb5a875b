// Stand-in for Google Play services: the achievements a load returned.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;

public class AchievementBuffer extends ArrayList<Achievement> {
	public int getCount() {
		return size();
	}

	public void release() {
		clear();
	}
}
