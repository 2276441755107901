package taldaro.util;

import com.taldaro.luckydip.RandomNumgerGenerator;

import java.util.Properties;

public class PropertyLoader {

	/**
	 * Loads the named file from the working directory, as RandomNumgerGenerator does.
	 */
	public static Properties getPropertyFile(String filename) {
		return RandomNumgerGenerator.getPropertyFile(filename);
	}
}
