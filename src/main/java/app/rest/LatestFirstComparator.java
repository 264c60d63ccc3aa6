/*
 * Orders users so the latest friendSince date comes first, by comparing the second user's date
 * against the first's.
 */
package app.rest;

import app.db.User;

import java.util.Comparator;

public final class LatestFirstComparator implements Comparator<User> {

	@Override
	public final int compare(User t1, User t2) {
		return t2.friendSince.compareTo(t1.friendSince);
	}
}
