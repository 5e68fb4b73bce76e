/*
 * Holds the mod id and a shared SLF4J logger named after it.
 */
package dev.ign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Ign {

    public static final String MOD_ID = "ign";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Ign() {
    }
}
