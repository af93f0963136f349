/*
 * Checks what starting the app shows: a new user sees the initial screen with the unregistered
 * choices visible, while a user signed up first gets past them.
 */
package com.obnobex.wific;

import android.view.View;

import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestCase {
    @Test
    public void newUserSeesLoginChoices() throws Exception {
        startApp();
        assertEquals(FragmentsID.FRAGMENT_INITIAL, screen());
        assertEquals(View.VISIBLE, view(R.id.ll_unregistred).getVisibility());
    }

    @Test
    public void returningUserGoesOnWithoutLogin() throws Exception {
        // Signing up before startApp is what makes this user a returning one.
        signUpUser();
        startApp();
        // Either leaving the initial screen or hiding the unregistered choices counts as past the
        // login; the assertion below then requires the choices to be GONE.
        waitUntil("past the login", () -> screen() != FragmentsID.FRAGMENT_INITIAL || view(R.id.ll_unregistred).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, view(R.id.ll_unregistred).getVisibility());
    }
}
