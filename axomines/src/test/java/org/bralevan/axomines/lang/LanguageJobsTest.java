/*
 * Checks how messages pick a language. run() scripts players with client locales and commands, and
 * the transcript shows which translation each sender received. Other tests edit the lang files and
 * config.yml on disk, then restart or reload. They check that missing keys are merged back into
 * the files. They also check that a lookup falls back from the chosen language to the fallback
 * file, then to the bundled text, then to the bare key path.
 */
package org.bralevan.axomines.lang;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bralevan.axomines.ServerTest;
import org.junit.jupiter.api.Test;

/**
 * Languages: the console's default, client detection, the fallback chain and the files on disk.
 */
class LanguageJobsTest extends ServerTest {

    @Test
    void consoleGetsSpanishAndEachClientItsOwnLanguageWithEnglishForMissingKeys() {
        String out = run("join Ann", "locale Ann en_us", "join Ivan", "locale Ivan ru_RU", "perm Ivan axomines.create",
                "join Pierre", "locale Pierre fr_FR", "/am foo", "as Ann /am foo", "as Ivan /am foo", "as Ivan /am create x",
                "as Pierre /am foo");

        // Ann's lower-case en_us still selects English. Ivan's Russian file has no name-length
        // message, so he gets that one in English. Pierre's fr_FR has no file, so he gets the same
        // Spanish the console uses.
        assertTrue(out.contains("[console] AxoMines » Comando desconocido. Usa /am help.\n"
                + "[Ann] AxoMines » Unknown command. Use /am help.\n"
                + "[Ivan] AxoMines » Неизвестная команда. Используйте /am help.\n"
                + "[Ivan] AxoMines » The name is too short (at least 3 characters).\n"
                + "[Pierre] AxoMines » Comando desconocido. Usa /am help.\n"));
    }

    @Test
    void missingKeysAreMergedIntoTheFilesOnDiskKeepingEditedOnes() throws IOException {
        // The Spanish file is cut down to one edited key before the restart.
        Files.writeString(dataFile("lang/es_ES.yml"), "reloaded: \"Listo.\"\n");
        restart();

        String out = run("/am reload", "/am foo");

        has(out, "[console] Listo.\n[console] AxoMines » Comando desconocido.");
        String file = readData("lang/es_ES.yml");
        assertTrue(file.contains("Listo."));
        assertFalse(file.contains("Configuración recargada."));
        assertTrue(file.contains("unknown-command: "));
    }

    @Test
    void aMissingKeyFallsBackToTheFallbackFileThenTheJarThenItsPath() throws IOException {
        // Russian becomes the default. The English fallback file is then edited so its not-found
        // text differs from the bundled one and its usage key is gone.
        run("/am language ru_RU");
        replace("lang/en_US.yml", "Language not found.", "No such language.");
        replace("lang/en_US.yml", "\n  usage: ", "\n  old-usage: ");

        String out = run("/am language xx", "/am language");
        // Pointing the fallback at a language with no file leaves the last lookup with only the
        // key path.
        replace("config.yml", "fallback: en_US", "fallback: xx_XX");
        out += run("/am reload", "/am language xx");

        // The not-found text comes from the edited fallback file, and the usage text comes from
        // the bundled English.
        assertTrue(out.startsWith("[console] AxoMines » No such language. Available: en_US, es_ES, ru_RU\n"
                + "[console] AxoMines » Usage: /am language [auto|language]. Available: en_US, es_ES, ru_RU\n"));
        has(out, "[console] AxoMines » Конфигурация перезагружена.\n");
        assertTrue(out.endsWith("[console] language.not-found\n"));
    }

    @Test
    void languageNamesMatchIgnoringCaseAndUnknownOnesAreRefused() throws IOException {
        // fr_FR is refused in Spanish, while EN_us matches en_US regardless of case, and the
        // choice is saved as the default in config.yml.
        String out = run("/am language fr_FR", "/am foo", "/am language EN_us", "/am foo");

        assertTrue(out.startsWith("[console] AxoMines » Idioma no encontrado. Disponibles: en_US, es_ES, ru_RU\n"
                + "[console] AxoMines » Comando desconocido."));
        has(out, "[console] AxoMines » Language changed to en_US.\n[console] AxoMines » Unknown command.");
        assertTrue(readData("config.yml").contains("default: en_US"));
    }
}
