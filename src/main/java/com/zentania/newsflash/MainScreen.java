/*
 * Main screen that adds nothing to InternalMainScreen's inherited behavior.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.InternalMainScreen;

public class MainScreen extends InternalMainScreen {
}
