/*
 * Activity classes with no code beyond what BaseActivity gives them.
 */
package com.telvovia.stbemu.activities

import unnamed.BaseActivity

class AppSettings : BaseActivity()

class EditProfileActivity : BaseActivity()

class FirstStartDialogActivity : BaseActivity()

class RestoreSettingsActivity : BaseActivity()

class SaveRestoreSettingsActivity : BaseActivity()
