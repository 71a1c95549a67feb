/*
 * Signs a user in: it sends the typed email and password to auth/login on a background thread,
 * saves the returned token and user fields in SessionStore, and reports to the activity through
 * Host. onViewCreated must run before anything else, since it binds the store and every lateinit
 * view the other methods use. After a request, the status line is redrawn from SessionStore on the
 * main thread rather than from the response.
 */
package com.cytabex.mobile

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class LoginFragment : Fragment(R.layout.fragment_login) {

    private lateinit var sessionStore: SessionStore
    private lateinit var emailInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var sessionStatusText: TextView
    private lateinit var loginProgress: ProgressBar

    interface Host {
        fun onLoginSuccess(message: String)
        fun showMessage(text: String)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sessionStore = SessionStore(requireContext())
        emailInput = view.findViewById(R.id.inputEmail)
        passwordInput = view.findViewById(R.id.inputPassword)
        sessionStatusText = view.findViewById(R.id.textSessionStatus)
        loginProgress = view.findViewById(R.id.progressLogin)

        if (emailInput.text.isNullOrBlank()) emailInput.setText("guest@sample.example")
        if (passwordInput.text.isNullOrBlank()) passwordInput.setText("password")

        view.findViewById<MaterialButton>(R.id.buttonLogin).setOnClickListener {
            performLogin()
        }
        view.findViewById<MaterialButton>(R.id.buttonUseDemo).setOnClickListener {
            emailInput.setText("guest@sample.example")
            passwordInput.setText("password")
            performLogin()
        }
        view.findViewById<MaterialButton>(R.id.buttonClearSession).setOnClickListener {
            sessionStore.clear()
            updateSessionStatus()
            host()?.showMessage("Sessão local removida do app.")
        }
        updateSessionStatus()
    }

    private fun updateSessionStatus() {
        // A session counts as present whenever the stored token is non-blank; a blank stored name
        // shows as Cliente and a blank email as token salvo.
        sessionStatusText.text = if (sessionStore.token().isNotBlank()) {
            "Conectado como ${sessionStore.userName().ifBlank { "Cliente" }} · ${sessionStore.userEmail().ifBlank { "token salvo" }}"
        } else {
            "Sem sessão salva. Entre com sua conta ou use a demonstração para testar o app."
        }
    }

    private fun performLogin() {
        // The email is trimmed but the password is taken as typed, so an email of only spaces
        // stops here without any request.
        val email = emailInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        if (email.isBlank() || password.isBlank()) {
            sessionStatusText.text = "Informe e-mail e senha para entrar."
            return
        }
        loginProgress.visibility = View.VISIBLE
        sessionStatusText.text = "Conectando com o CytaBex..."
        // Any exception from building the body, posting or saving is caught below.
        Thread {
            try {
                val body = JSONObject().put("email", email).put("password", password)
                val response = ApiClient.post("auth/login", body)
                // optString yields an empty string for a missing key, and a missing user becomes
                // an empty JSONObject, so save always receives three strings.
                val token = response.optString("token")
                val user = response.optJSONObject("user") ?: JSONObject()
                sessionStore.save(
                    token,
                    user.optString("name"),
                    user.optString("email")
                )
                // Views may only be touched on the main thread; when the fragment has no activity,
                // both the UI update and the Host callback are skipped.
                activity?.runOnUiThread {
                    loginProgress.visibility = View.GONE
                    updateSessionStatus()
                    host()?.onLoginSuccess(response.optString("message", "Login realizado com sucesso."))
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    loginProgress.visibility = View.GONE
                    // An exception without a message shows the fixed failure text, which is also
                    // passed to the host.
                    sessionStatusText.text = error.message ?: "Falha ao autenticar com a API."
                    host()?.showMessage(sessionStatusText.text.toString())
                }
            }
        }.start()
    }

    /**
     * Null when the fragment is detached or when the activity does not implement Host.
     */
    private fun host(): Host? = activity as? Host
}
