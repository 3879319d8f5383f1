package com.veltera.danskan.network

/** A failure whose [message] is the Icelandic text the learner sees. */
class ServiceFailure(message: String) : Exception(message)
