/*
 * Holds one parsed lyric file: the header tag values and the timed lyric lines, which LrcLoader
 * fills and then sorts.
 */
package com.bravano.vvportal.viewer.lrc;

import java.util.ArrayList;

public class LrcInfo {

	public String resourceName;
	public String title;
	public String artist;
	public String album;
	public String bySomeBody;
	public String offset;
	/**
	 * Holds one entry per time tag, so one lyric text can appear several times.
	 */
	public ArrayList<LrcLine> lines = new ArrayList<>();

	@Override
	public String toString() {
		return "VVPLrc{" +
				"title='" + title + '\'' +
				", artist='" + artist + '\'' +
				", album='" + album + '\'' +
				", bySomeBody='" + bySomeBody + '\'' +
				", offset='" + offset + '\'' +
				", lines=" + lines +
				'}';
	}
}
