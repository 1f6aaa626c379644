/*
 * Robolectric tests for the app's response to system broadcasts and for fs.Read_Current_Netdev,
 * which lists network interfaces with an IPv4 address. Broadcasts go through a helper that idles
 * the main looper so receivers run, then returns the next service start request, or null when none
 * was made. The interface test compares against the real host's interfaces, so it needs a Linux
 * machine with /sys/class/net and at least one non-loopback interface that is up.
 */
package ssd.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
	Application app = RuntimeEnvironment.getApplication();

	private Intent broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceWhenAutoStartIsOn() {
		assertEquals(myservice.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
	}

	@Test
	public void userPresentRestartsOnlyAStoppedService() {
		// todaydate is static and is zeroed before the first broadcast; once a service has been
		// created from the started intent, a second broadcast starts nothing.
		myservice.todaydate = 0;
		Intent started = broadcast(Intent.ACTION_USER_PRESENT);
		assertEquals(myservice.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(myservice.class, started).create();
		assertNull(broadcast(Intent.ACTION_USER_PRESENT));
	}

	/**
	 * A sorted set of "device ip" strings makes the comparison ignore order and duplicates.
	 */
	private static TreeSet<String> names(List<fs.NETIP> list) {
		TreeSet<String> set = new TreeSet<>();
		for (fs.NETIP ip : list) {
			set.add(ip.DEV + " " + ip.IP);
		}
		return set;
	}

	@Test
	public void netdevListsThisMachinesUpInterfacesThroughNetcfg() throws Exception {
		TreeSet<String> all = new TreeSet<>();
		TreeSet<String> mobile = new TreeSet<>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// netcfg's UP is the interface's up flag alone
			String flags = new String(Files.readAllBytes(Paths.get("/sys/class/net", ni.getName(), "flags"))).trim();
			// Bit 1 of the Linux flags value is IFF_UP; loopback is dropped because the listing is
			// expected to skip it.
			if ((Integer.decode(flags) & 1) == 0 || ni.isLoopback()) {
				continue;
			}
			for (InterfaceAddress a : ni.getInterfaceAddresses()) {
				if (a.getAddress() instanceof Inet4Address) {
					String ip = a.getAddress().getHostAddress() + "/" + a.getNetworkPrefixLength();
					all.add(ni.getName() + " " + ip);
					// Mode 1 is expected to leave out addresses beginning with 192.168, while mode
					// 3 lists them all.
					if (!ip.startsWith("192.168")) {
						mobile.add(ni.getName() + " " + ip);
					}
					break;
				}
			}
		}
		// Guards against an empty host list, which would make the comparisons below pass
		// trivially.
		assertFalse(all.isEmpty());
		List<fs.NETIP> wlan = fs.Read_Current_Netdev(3);
		assertEquals(all, names(wlan));
		assertEquals(mobile, names(fs.Read_Current_Netdev(1)));
		// STATUS is expected to hold the lowercase word "up".
		assertEquals("up", wlan.get(0).STATUS);
	}
}
