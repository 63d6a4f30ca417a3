package com.example.ui.screens.profile
