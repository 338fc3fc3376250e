package com.fendabex.pkard.sdk;

parcelable PKCryptTransaction;
