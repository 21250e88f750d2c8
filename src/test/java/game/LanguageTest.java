/*
 * Checks the six language tables, both built directly and chosen through the flag picker. Each
 * table has 52 strings with no line breaks, each fitting a width of 128. Index 2 is English, which
 * the other tests use. The choice is loaded both from the first-run picker and from Options.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest extends GameTest
{
    @Test
    public void everyLanguageLoadsItsFiftyTwoStrings() throws Exception
    {
        launch(true);
        String[][] expected = {
            {"Jouer", "Retour", "Plage", "Deverrouille"},
            {"Spielen", "Zuruck", "Strand", "Entsperrt"},
            {"Play", "Back", "Beach", "Unlocked"},
            {"Jugar", "Atras", "Playa", "Desbloqueado"},
            {"Gioca", "Indietro", "Spiaggia", "Sbloccato"},
            {"Jogar", "Voltar", "Praia", "Desbloqueado"}};
        for (int lang = 0; lang < 6; lang++)
        {
            MultiOutPut mu = new MultiOutPut(128, 128, 1, -1, lang);
            assertEquals(52, mu.iNofTrads);
            // Strings 0, 6, 30 and 51 are sampled: Play, Back, Beach and Unlocked in each
            // language.
            String[] at = {mu.sTrad[0], mu.sTrad[6], mu.sTrad[30], mu.sTrad[51]};
            assertEquals(String.join(",", expected[lang]), String.join(",", at));
            for (int i = 0; i < 52; i++)
            {
                assertFalse(mu.sTrad[i].contains("\r") || mu.sTrad[i].contains("\n"));
                assertTrue("string " + i + " of language " + lang + " is too wide", mu.iTradSize[i] <= 128);
            }
            // The Back label, drawn from this language's BACK_X, must also end by 128.
            assertTrue(GameScreen.BACK_X[lang] + mu.iTradSize[6] <= 128);
        }
    }

    @Test
    public void pickerMovesOverSixFlagsAndLoadsTheChosenLanguage() throws Exception
    {
        launch(true);
        // Six flags: UP and DOWN step by one with wrap, and LEFT and RIGHT add or take three
        // modulo six. From 0 that gives UP 5, DOWN 0, RIGHT 3, RIGHT 0, LEFT 3, DOWN 4.
        int[] keys = {UP, DOWN, RIGHT, RIGHT, LEFT, DOWN};
        int[] flags = {5, 0, 3, 0, 3, 4};
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
            assertEquals(flags[i], gs._lang);
        }
        press(OK);
        until(() -> gs._menuState == GameScreen.M_MAIN && gs.mu != null);
        assertEquals("Gioca", gs.mu.sTrad[0]);

        openMenu(2);
        assertEquals(GameScreen.M_OPTIONS, gs._menuState);
        press(OK);
        assertEquals(GameScreen.M_CHOOSE_LANG, gs._menuState);
        // UP moves from Italian (4) to Spanish (3); the back key leaves the picker keeping that
        // choice and loading its strings.
        press(UP);
        press(SOFT2);
        until(() -> gs._menuState == GameScreen.M_OPTIONS && gs.mu != null);
        assertEquals(3, gs._lang);
        assertEquals("Jugar", gs.mu.sTrad[0]);
    }
}
