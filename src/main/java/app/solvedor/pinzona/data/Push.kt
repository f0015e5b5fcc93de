package app.solvedor.pinzona.data

/**
 * Registro de push sin efecto: ignora los argumentos.
 */
class Push {
    companion object {
        /**
         * Accepts any number of arguments and does nothing with them.
         */
        fun registrar(vararg x: Any) {
        }
    }
}
