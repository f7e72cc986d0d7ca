// Part of the Cloud Firestore stand-in: where a count is computed (all on the in-memory store here).
package com.google.firebase.firestore;

public enum AggregateSource { SERVER }
