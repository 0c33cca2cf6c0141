package com.brirarix.onceble
