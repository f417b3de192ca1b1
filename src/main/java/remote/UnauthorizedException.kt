package remote

/** The server answered HTTP 401. */
class UnauthorizedException : Exception()
