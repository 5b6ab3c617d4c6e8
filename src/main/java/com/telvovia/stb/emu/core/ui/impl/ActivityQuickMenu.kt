/*
 * An empty activity screen that adds nothing to BaseActivity.
 */
package com.telvovia.stb.emu.core.ui.impl

import unnamed.BaseActivity

class ActivityQuickMenu : BaseActivity()
