/*
 * Entry point that a downloaded joke jar implements, receiving the leftover parsed arguments.
 */
package com.weltemex.ezpatch.af;

import java.util.List;
import java.util.Map;

public interface JokePackage {
	void invoke(Map<String, List<List<String>>> args) throws Exception;
}
