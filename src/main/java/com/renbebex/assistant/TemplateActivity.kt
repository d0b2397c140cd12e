package com.renbebex.assistant

import androidx.appcompat.app.AppCompatActivity

// TODO(issue 8)
class TemplateActivity : AppCompatActivity()
