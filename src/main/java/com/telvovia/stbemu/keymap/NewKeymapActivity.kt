package com.telvovia.stbemu.keymap

import unnamed.BaseActivity

class NewKeymapActivity : BaseActivity()
