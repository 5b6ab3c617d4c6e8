/*
 * Fragment classes with no code beyond what BaseFragment gives them.
 */
package com.telvovia.stbemu.prefs.fragments

import unnamed.BaseFragment

class CommonSettingsFragment : BaseFragment()

class MagPreferencesFragment : BaseFragment()

class PlayerSettingsFragment : BaseFragment()

class ProfilesFragment : BaseFragment()

class UpdateSettingsFragment : BaseFragment()
