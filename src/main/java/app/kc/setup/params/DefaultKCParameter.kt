package app.kc.setup.params

/**
 * A plain context, without the start-up work: for a KC needed before the application is created.
 */
object DefaultKCParameter : KCParameter()
