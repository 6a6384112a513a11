package io.github.brimedex.sensorlogger.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.random.Random

/**
 * Derives a ride's folder name from its first kept sample. The suffix is random
 * so two rides beginning in the same minute still get distinct names.
 */
object RideName {

    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
    const val SUFFIX_LENGTH = 4

    /**
     * 'Z' is literal text, and the zone is fixed to UTC, so the name is the same whatever the
     * device's time zone.
     */
    private val MINUTE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm'Z'")
        .withZone(ZoneOffset.UTC)

    /** Random base-36 suffix. Pass an injectable [Random] for reproducible tests. */
    fun randomSuffix(random: Random): String =
        (1..SUFFIX_LENGTH).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    /**
     * `yyyyMMdd-HHmmZ-<suffix>` in UTC, where the timestamp is the first **kept**
     * sample.
     */
    fun of(firstKeptUtcMs: Long, suffix: String): String =
        MINUTE.format(Instant.ofEpochMilli(firstKeptUtcMs)) + "-" + suffix
}
