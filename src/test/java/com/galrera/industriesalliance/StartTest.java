/*
 * Starts the launcher screen, follows the intent it fires to the home page, then prints and checks
 * the offers the home list loads.
 */
package com.galrera.industriesalliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/**
 * The start command (README): the launcher against the backend stand-in, then what the home page
 * lists.
 */
public class StartTest extends AppTestCase {

	@Test
	public void launcherOpensTheHomePageWithTheSeedOffers() {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		Intent next = nextStarted(welcome);
		assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());

		HomePageActivity home = start(HomePageActivity.class, next);
		final ListView list = (ListView) home.findViewById(R.id.homepage_listview);
		waitUntil(() -> list.getAdapter() != null);
		// The listed items are printed so the run shows what the home page got; each item's
		// toString is also what the last check matches.
		System.out.println("首页:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		assertEquals(10, list.getAdapter().getCount());
		// the seed's newest offer first
		assertTrue(list.getAdapter().getItem(0).toString().contains("infoName=周二半价, shopKey=M3"));
	}
}
