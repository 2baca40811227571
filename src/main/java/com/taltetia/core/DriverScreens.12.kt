package com.taltetia.core
