/*
 * Shows either a sign-in box or the main menu list, depending on whether a session cookie is saved
 * in the "userData" preferences. Signing in opens a dialog that checks the fields, saves the
 * encoded username, and posts the form through a hidden WebView. A finished load of the dashboard
 * page counts as success: the cookie is saved, user data is loaded off the main thread, the menu
 * replaces the sign-in box, and periodic background work is queued. Any other finished page, or a
 * failed data load, puts the dialog back into an editable state with an error.
 */
package com.brarelix.we.mms.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.brarelix.we.mms.R
import com.brarelix.we.mms.activities.MainActivity
import com.brarelix.we.mms.utilities.ui.CircularProgressBar
import com.brarelix.we.mms.utilities.ui.ShitWebView
import app.dashboard.adapters.MainMenuAdapter
import app.portal.tasks.LoadUserData
import app.portal.tasks.PortalClient
import app.schedule.work.PeriodicWorkHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLEncoder

@Keep
class PortalFragment : Fragment(R.layout.fragment_portal), View.OnClickListener {

    /**
     * Gets its layout manager and adapter only once a session exists, either at view creation or
     * after sign-in.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Set in onViewCreated, so logInData and the sign-in flow must not run before the view exists.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var loginBox: LinearLayout

    // Kept only for the sign-in request, never stored.
    private var password = ""

    /**
     * Built from PortalClient.baseUrl on each read, so it follows any change to that value.
     */
    val logInUrl get() = "${PortalClient.baseUrl}/authenticate.php"

    // Posted as a form, so the credentials stay out of the URL; Base64's '+', '/' and '=' are escaped.
    val logInData get() =
        "username1=${URLEncoder.encode(sharedPreferences.getString("username", ""), "UTF-8")}" +
        "&password1=${URLEncoder.encode(password, "UTF-8")}" +
        "&campus1=${"TXVtYmFp"}"


    /**
     * Uses the window token of the given view, so callers pass a view that is attached to the
     * window showing the keyboard.
     */
    fun hideKeyboard(v : View) {
        val
            imm = requireActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Builds a new dialog on each call; its controls and the hidden WebView live only in this
     * dialog's view.
     */
    private fun initLogin() {
        val view = View.inflate(requireActivity(), R.layout.dialog_login_form, null)

        val usernameText: TextInputEditText? = view.findViewById(R.id.username)
        val passwordText: TextInputEditText? = view.findViewById(R.id.password)
        val progressBar: CircularProgressBar? = view.findViewById(R.id.progress)
        progressBar!!.setProgressBarColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))

        val linearParent: LinearLayout? = view.findViewById(R.id.form)
        val dummyWebView: ShitWebView? = view.findViewById(R.id.dummyWeb)

        val errorText: TextView? = view.findViewById(R.id.error)

        val mBuilder = AlertDialog.Builder(requireActivity())
        mBuilder.setView(view)
            .setTitle("Login Credentials")
            .setCancelable(false)
            .setPositiveButton("Login") { _, _ -> }

        val dialog = mBuilder.create()
        dialog.show()


        // The listener is replaced after show() because getButton returns the button only once the
        // dialog is shown, and a custom listener keeps the dialog open until sign-in succeeds.
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {

            hideKeyboard(view)

            // Takes the text up to the first '@': "a@b" passes, while "@b" and "a@" fail.
            if (!isEmailValid(usernameText!!.text.toString())) {
                errorText!!.text = getString(R.string.invalid_email)
                errorText.visibility = View.VISIBLE
                return@setOnClickListener

            } else if (usernameText.text.toString().isEmpty()) {
                errorText!!.text = getString(R.string.empty_email)
                errorText.visibility = View.VISIBLE
                return@setOnClickListener

            } else if (passwordText!!.text.toString().isEmpty()) {
                errorText!!.text = getString(R.string.empty_password)
                errorText.visibility = View.VISIBLE
                return@setOnClickListener

            } else {

                // Hiding the button stops a second submit while a request is running; every
                // failure path shows it again.
                it.visibility = View.GONE
                errorText!!.visibility = View.GONE

                val username = Base64.encodeToString(usernameText.text.toString()
                    .toByteArray(Charsets.UTF_8), Base64.DEFAULT)

                password = Base64.encodeToString(passwordText.text.toString()
                    .toByteArray(Charsets.UTF_8), Base64.DEFAULT)

                // Only the encoded username is kept; any stored "password" entry is removed.
                sharedPreferences.edit()
                    .putString("username", username)
                    .remove("password")
                    .apply()

                // Dims the form and shows the spinner; the failure branches undo both.
                linearParent!!.isEnabled = false
                linearParent.alpha = 0.4f
                progressBar.visibility = View.VISIBLE


                // Success is detected only by a load finishing on the dashboard URL, and any other
                // finished URL is treated as a failed sign-in.
                dummyWebView!!.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        if (url != null) {
                            if (url == "${PortalClient.baseUrl}/StudentDashboard.php") {
                                var thisCookie = CookieManager.getInstance().getCookie(url)
                                // Keeps everything after the first '=' of the cookie string, so
                                // "k=v1" becomes "v1".
                                thisCookie = thisCookie.substring(thisCookie.indexOf("=") + 1, thisCookie.length)

                                // Saved before LoadUserData runs, and on a later launch
                                // onViewCreated reads this same key to skip sign-in.
                                sharedPreferences.edit().putString("cookies", thisCookie).apply()

                                // The view lifecycle scope cancels this work if the fragment's
                                // view is destroyed while data loads.
                                viewLifecycleOwner.lifecycle.coroutineScope.launch {

                                    val portalClient = PortalClient(requireContext())
                                    val result = withContext(Dispatchers.IO) {
                                        // Runs on the IO dispatcher and returns a result that
                                        // carries success and name.
                                        LoadUserData(portalClient)()
                                    }

                                    if (result.success) {
                                        val name = result.name
                                        // "Ann Lee" gives "Ann"; a name with no space is used
                                        // whole.
                                        val firstName = name.substringBefore(' ')

                                        dialog.dismiss()

                                        loginBox.visibility = View.GONE
                                        // Matches the logged-in branch of onViewCreated, with a
                                        // 500 ms delay here against 200 ms there.
                                        recyclerView.layoutManager = LinearLayoutManager(requireContext())

                                        recyclerView.adapter =
                                            MainMenuAdapter(
                                                (activity as MainActivity).findViewById(R.id.linear) as LinearLayout
                                            )

                                        // Handler() binds to the current thread's looper, the main
                                        // thread here, so the delayed view changes run on the UI
                                        // thread.
                                        Handler().postDelayed( {
                                            recyclerView.visibility = View.VISIBLE
                                            recyclerView.adapter!!.notifyDataSetChanged()
                                            recyclerView.scheduleLayoutAnimation()
                                        }, 500)

                                        Snackbar.make(
                                            (activity as MainActivity).findViewById(
                                                R.id.linear) as LinearLayout,
                                            "Signed In as : $firstName",
                                            Snackbar.LENGTH_SHORT
                                        ).show()

                                        // Schedule the periodic background work after sign-in

                                        val workHelper = PeriodicWorkHelper(requireContext())
                                        val workRequest = workHelper.buildRequest()
                                        workHelper.enqueue(workRequest)
                                        // The request id is logged so the queued work can be
                                        // matched up later.
                                        Log.d("WorkManagerHelper", "initAfterLogIn(), PeriodicWorkRequest Id: ${workRequest.id}")

                                    } else {
                                        // Data loading failed after the page load succeeded, so
                                        // the form is re-enabled; the saved cookie is left as it
                                        // is.
                                        it.visibility = View.VISIBLE
                                        errorText.text = getString(R.string.login_failed)
                                        errorText.visibility = View.VISIBLE
                                        linearParent.isEnabled = true
                                        linearParent.alpha = 1.0f
                                        progressBar.visibility = View.GONE

                                    }
                                }

                            } else {

                                it.visibility = View.VISIBLE
                                errorText!!.text = getString(R.string.login_failed)
                                errorText.visibility = View.VISIBLE
                                linearParent!!.isEnabled = true
                                linearParent.alpha = 1.0f
                                progressBar!!.visibility = View.GONE
                            }
                        }
                    }
                }
                // The body comes from logInData, which reads the username just saved and the
                // password field set above.
                dummyWebView.postUrl(logInUrl, logInData.toByteArray())
            }
        }

        // Pressing the keyboard action on the password field runs the same checks as the Login
        // button, and performClick's return value marks the action as handled.
        passwordText!!.setOnEditorActionListener { _, _, _ ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

    }

    /**
     * Only checks for a non-empty part before and after the first '@'.
     */
    fun isEmailValid(email: String): Boolean {
        return email.contains("@") &&
            email.substringBefore("@").isNotEmpty() &&
            email.substringAfter("@").isNotEmpty()
    }

    /**
     * Registered only on the login button, and only when no cookie is stored.
     */
    override fun onClick(view: View?) {
        initLogin()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same private preferences file holds the username and the session cookie.
        sharedPreferences = requireContext().getSharedPreferences(
            "userData", Context.MODE_PRIVATE)
        // A missing key also returns "", so both a first launch and a cleared cookie lead to the
        // sign-in box.
        val thisCookies = sharedPreferences.getString("cookies", "")

        recyclerView = view.findViewById(R.id.recyclerView)
        loginBox = view.findViewById(R.id.login_box)

        val login: MaterialButton = view.findViewById(R.id.login)

        val layoutAnimationController = AnimationUtils.loadLayoutAnimation(
            requireContext(), R.anim.layout_from_bottom)
        // The layout animation is set up in both branches, so scheduleLayoutAnimation works after
        // sign-in as well as here.
        recyclerView.layoutAnimation = layoutAnimationController

        if (thisCookies == "") {

            loginBox.visibility = View.VISIBLE
            login.setOnClickListener(this)

        } else {

            loginBox.visibility = View.GONE
            recyclerView.layoutManager = LinearLayoutManager(requireContext())

            recyclerView.adapter =
                MainMenuAdapter(
                    (activity as MainActivity).findViewById(R.id.linear) as LinearLayout
                )

            // Shows the list after 200 ms and refreshes it, then starts the bottom-up layout
            // animation.
            Handler().postDelayed( {
                recyclerView.visibility = View.VISIBLE
                recyclerView.adapter!!.notifyDataSetChanged()
                recyclerView.scheduleLayoutAnimation()
            }, 200)
        }
    }


}
