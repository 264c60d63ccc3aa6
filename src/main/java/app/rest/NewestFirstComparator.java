/*
 * Sorts users newest first by comparing the second user's friendSince to the first's.
 */
package app.rest;

import app.db.User;

import java.util.Comparator;

public final class NewestFirstComparator implements Comparator<User> {

	@Override
	public final int compare(User video, User anotherVideo) {
		return anotherVideo.friendSince.compareTo(video.friendSince);
	}
}
