package com.aldatia.onceble.core.central
