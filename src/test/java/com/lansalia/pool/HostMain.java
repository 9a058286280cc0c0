package com.lansalia.pool;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

// Runs the app under Robolectric (HostDriver), with commands typed on stdin
public class HostMain {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(HostDriver.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
