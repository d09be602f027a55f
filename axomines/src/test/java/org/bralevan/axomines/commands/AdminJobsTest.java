/*
 * Drives the admin subcommands from console lines and checks the printed text and the files left
 * in the data folder. Each test first builds its state, such as a mine from createQuarry, edited
 * config or language files, or another plugin's mine files on disk. It then asserts on the slice
 * of output that run returns. Config and language edits are followed by a restart or /am reload
 * before the checked commands run.
 */
package org.bralevan.axomines.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bralevan.axomines.ServerTest;
import org.junit.jupiter.api.Test;

/**
 * The admin jobs: list, reload, language, migrate and tab completion, driven from the console.
 */
class AdminJobsTest extends ServerTest {

    @Test
    void listGivesTheConsoleNamesAndAPlayerThePublicMenu() {
        // /am list and the /mines alias print the same console line, so the two appear back to
        // back; Bea holds no nodes and gets the read-only public menu through the /minas alias.
        createQuarry();

        String out = run("/am list", "/mines", "join Bea", "as Bea /minas", "view Bea");

        has(out, "[console] AxoMines mines: quarry\n[console] AxoMines mines: quarry", "[Bea opens] Minas 1",
                "\"quarry\" | Estado: Activa", "Solo lectura", "slot 45: BARRIER x1 \"Cerrar\"");
    }

    @Test
    void mineListCommandNamesComeFromTheConfigWithoutTheMainOnes() throws IOException {
        // The new alias list pads one name and includes am; the test expects /pozos to list, am to
        // stay the main command with its help, and mines, now unlisted, to be unknown.
        replace("config.yml", "mine-list-aliases: [mines, minas]", "mine-list-aliases: [\" Pozos \", am]");
        restart();

        String out = run("/pozos", "/am", "/mines");

        has(out, "[console] AxoMines mines: \n", "[console] AxoMines - comandos");
        assertTrue(out.endsWith("[console] Unknown command\n"));
    }

    @Test
    void reloadPicksUpChangedMessagesAndSettings() throws IOException {
        // Both files are edited after enable, so only the reload can make them seen: the new
        // message text, and a two-letter name passing min-length 2.
        run("join Alex", "op Alex");
        replace("lang/es_ES.yml", "Configuración recargada.", "Todo releído.");
        replace("config.yml", "min-length: 3", "min-length: 2");

        String out = run("/am reload", "as Alex /am create ab");

        has(out, "[console] AxoMines » Todo releído.", "[Alex] AxoMines » Creating ab");
    }

    @Test
    void languageShowsUsageSwitchesTheConsoleAndTurnsClientDetectionBackOn() {
        // Ivan's client reports ru_RU, yet his first reply is English; only after /am language
        // auto does the Russian reply come, checked as the last line.
        run("join Ivan", "locale Ivan ru_RU");

        String out = run("/am language", "/am language en_US", "/am foo", "as Ivan /am foo",
                "/am language auto", "as Ivan /am foo");

        has(out, "[console] AxoMines » Uso: /am language [auto|idioma]. Disponibles: en_US, es_ES, ru_RU",
                "[console] AxoMines » Language changed to en_US.",
                "[console] AxoMines » Unknown command. Use /am help.",
                "[Ivan] AxoMines » Unknown command. Use /am help.",
                "[console] AxoMines » Automatic language enabled. Available: en_US, es_ES, ru_RU");
        assertTrue(out.endsWith("[Ivan] AxoMines » Неизвестная команда. Используйте /am help.\n"));
    }

    @Test
    void realMinesMigrationScansThenSavesTheMines() throws IOException {
        Path mines = Files.createDirectories(folder.resolve("old/mines"));
        // The file is in a custom folder; pos1 is a comma string, pos2 a list, and GOLD_ORE has
        // 0.5 against STONE's 50.
        Files.writeString(mines.resolve("gold.yml"), """
                name: Gold Mine
                pos1: "10,60,10"
                pos2: [12, 62, 12]
                block-sets:
                  main:
                    blocks:
                      GOLD_ORE: {percentage: 0.5}
                      STONE: {percentage: 50}
                """);

        // The provider name is matched regardless of case, and scan writes nothing, as the empty
        // list between scan and start shows.
        String out = run("/am migrate RealMines scan " + folder.resolve("old"), "/am list",
                "/am migrate realmines start " + folder.resolve("old"), "/am list");

        has(out, "Archivos: 1, minas: 1, convertibles: 1, omitidas: 0, fallos: 0", "[console] AxoMines mines: \n",
                "Archivos: 1, minas: 1, migradas: 1, omitidas: 0, fallos: 0");
        assertTrue(out.endsWith("[console] AxoMines mines: Gold_Mine\n"));
        // The 0.5 is saved as 50.0, the name Gold Mine becomes the mine Gold_Mine, and the file
        // name is lowercase.
        assertTrue(readData("mines/gold_mine.yml").contains("- GOLD_ORE:50.0\n- STONE:50.0"));
    }

    @Test
    void cataMinesMigrationSkipsMinesThatExistAndCountsBrokenFiles() throws IOException {
        createQuarry();
        Path mines = Files.createDirectories(folder.resolve("plugins/CataMines/mines"));
        Files.writeString(mines.resolve("iron.yml"), """
                region:
                  p1: {x: 20, y: 60, z: 20}
                  p2: {x: 22, y: 61, z: 22}
                blocks: {IRON_ORE: 70, STONE: 30}
                resetDelay: 300
                """);
        // quarry.yml names a mine createQuarry already made and broken.yml has no region, so three
        // files give two mines: one migrated, one skipped and one failure.
        Files.writeString(mines.resolve("quarry.yml"), Files.readString(mines.resolve("iron.yml")));
        Files.writeString(mines.resolve("broken.yml"), "name: broken\n");

        String out = run("/am migrate CataMines scan", "/am migrate CataMines start", "/am list");

        has(out, "Archivos: 3, minas: 2, convertibles: 1, omitidas: 1, fallos: 1",
                "Archivos: 3, minas: 2, migradas: 1, omitidas: 1, fallos: 1", "- Ya existe una mina llamada quarry",
                "- broken.yml: Falta la coordenada region.p1");
        assertTrue(out.contains("[console] AxoMines mines: iron, quarry") || out.contains("[console] AxoMines mines: quarry, iron"));
        assertTrue(readData("mines/iron.yml").contains("interval-seconds: 300"));
    }

    @Test
    void migrationRefusesBadArgumentsAndReportsAMissingFolder() {
        // Other is no provider and copy no action, so both print usage; the last line names a
        // valid provider whose default folder is absent, counted as one failure.
        String out = run("/am migrate Other scan", "/am migrate RealMines copy", "/am migrate RealMines scan");

        assertTrue(out.startsWith("[console] AxoMines » Uso: /am migrate [RealMines|CataMines] [scan|start] [ruta]\n"
                + "[console] AxoMines » Uso: /am migrate"));
        has(out, "fallos: 1");
        assertTrue(out.contains("- No existe la carpeta " + folder.resolve("plugins/RealMines")));
    }

    @Test
    void tabCompletesSubcommandsMinesKeywordsAndProviders() {
        createQuarry();

        String out = run("tab console /am ", "tab console /am re", "tab console /am tp ", "tab console /am redefine ",
                "tab console /am migrate ", "tab console /am migrate RealMines ", "tab console /am border build q",
                "join Bea", "tab Bea /am ", "tab Bea /am tp ");

        // Pins the console replies in order: every subcommand, those starting with re, mine names
        // after tp, redefine keywords plus mine names, the providers, the two actions, then names
        // matching q.
        assertTrue(out.startsWith("[tab] help, create, delete, edit, reset, tp, spawn, setspawn, wand, border, list, minas, "
                + "mines, reload, language, lang, migrate, cancel, redefine\n"
                + "[tab] reset, reload, redefine\n"
                + "[tab] quarry\n"
                + "[tab] cancel, confirm, info, quarry\n"
                + "[tab] CataMines, CataMiness, RealMines\n"
                + "[tab] scan, start\n"
                + "[tab] quarry\n"));
        has(out, "[tab] help, border, list, minas, mines, cancel\n[tab] \n");
    }
}
