/*
 * Holds one train run's first and last stations, a fast-or-slow string, start hour and minute, and
 * direction.
 */
package in.torledor.app;

class TrainSchedule {
	String firststn;
	String laststn;
	String fastslow;
	int starthr;
	int startmin;
	String direction;

	public TrainSchedule(String fs, String ls, String fors, int sthr, int stmin,
			String dir) {
		firststn = fs;
		laststn = ls;
		fastslow = fors;
		starthr = sthr;
		startmin = stmin;
		direction = dir;

	}

}
