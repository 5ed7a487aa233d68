// Stands in for the app's ticket server (http://203.0.113.10/ticket/api/): reads its timetable from timetable.txt.
package ticketserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Cities, stops, daily runs, ads and the latest version, as the data file lists them. */
final class Timetable {

	static final String RESOURCE = "/ticketserver/timetable.txt";
	static final String TREE_PATH = "stubs/server/ticketserver/timetable.txt";

	/** A run that goes every day. */
	static final class Run {
		int no; // 1-based line number among the runs; part of each day's train id
		String code, fromCity, startStop, toCity, shop, seatType, departs, arrives;
		String[] endStops;
		int price, memberPrice, seats, children;
	}

	final List<String> cities = new ArrayList<String>();
	/** "city|stop" to the full station name. */
	final Map<String, String> longNames = new LinkedHashMap<String, String>();
	final List<Run> runs = new ArrayList<Run>();
	/** {colour, title} */
	final List<String[]> ads = new ArrayList<String[]>();
	String version = "1.0";
	boolean update;

	/** From the classpath resource, else from the file in the source tree. */
	static Timetable load() throws IOException {
		InputStream in = Timetable.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			in = new FileInputStream(new File(TREE_PATH));
		}
		try {
			return parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		} finally {
			in.close();
		}
	}

	private static Timetable parse(BufferedReader r) throws IOException {
		Timetable t = new Timetable();
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			if (f[0].equals("city")) {
				t.cities.add(f[1]);
			} else if (f[0].equals("stop")) {
				t.longNames.put(f[1] + "|" + f[2], f[3]);
			} else if (f[0].equals("run")) {
				Run run = new Run();
				run.no = t.runs.size() + 1;
				run.code = f[1];
				run.fromCity = f[2];
				run.startStop = f[3];
				run.toCity = f[4];
				run.endStops = f[5].split(",");
				run.departs = f[6];
				run.arrives = f[7];
				run.shop = f[8];
				run.seatType = f[9];
				run.price = Integer.parseInt(f[10]);
				run.memberPrice = Integer.parseInt(f[11]);
				run.seats = Integer.parseInt(f[12]);
				run.children = Integer.parseInt(f[13]);
				t.runs.add(run);
			} else if (f[0].equals("ad")) {
				t.ads.add(new String[] { f[1], f[2] });
			} else if (f[0].equals("version")) {
				t.version = f[1];
				t.update = f[2].equalsIgnoreCase("Y");
			}
		}
		return t;
	}

	/** The full name of a stop, or the stop name itself. */
	String longName(String city, String stop) {
		String n = longNames.get(city + "|" + stop);
		return n == null ? stop : n;
	}
}
