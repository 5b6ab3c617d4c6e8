/*
 * A profile-creation wizard activity and three step fragments, none with code of its own.
 */
package com.telvovia.stbemu.wizards

import unnamed.BaseActivity
import unnamed.BaseFragment

class CreateProfileWizardActivity : BaseActivity()

class CreateProfileStep1Fragment : BaseFragment()

class CreateProfileStep2Fragment : BaseFragment()

class CreateProfileStep3Fragment : BaseFragment()
