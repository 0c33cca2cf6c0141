/*
 * Displays a web page inside a WebView, with the address passed in through the fragment's
 * arguments. The argument may be a full URL or one of two keywords, "about" and "support", which
 * are swapped for fixed addresses. When loading finishes, the inner client hides the progress bar
 * and runs a script that scrolls to the page's main content.
 */
package com.brimemex.lock.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.brimemex.lock.R
import com.brimemex.lock.databinding.FragmentWebviewBinding
import com.brimemex.lock.ui.viewmodels.WebPageViewModel

class WebPageFragment: Fragment() {

    companion object {
        /**
         * Argument key shared by getInstance and onCreateView.
         */
        val EXTRA_PAGE = "webpage"

        val ABOUT_PAGE = "https://vendor-site.example/bluetooth"
        val SUPPORT_PAGE = "https://vendor-site.example/bluetooth-support"

        /**
         * Use this to create the fragment so the page arrives under EXTRA_PAGE.
         */
        fun getInstance(url: String): WebPageFragment {
            return WebPageFragment().apply {
                arguments = bundleOf(
                    EXTRA_PAGE to url
                )
            }
        }
    }

    private val webPageViewModel: WebPageViewModel by lazy {
        ViewModelProvider(this).get(WebPageViewModel::class.java)
    }

    lateinit var binding: FragmentWebviewBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentWebviewBinding.bind(inflater.inflate(R.layout.fragment_webview, container, false))
        binding.viewModel = webPageViewModel
        // With no argument nothing is loaded and the progress bar stays visible.
        var page = arguments?.getString(EXTRA_PAGE)
        if (page != null) {
            // No else branch: any other string is loaded unchanged as a URL.
            when (page) {
                "about" -> {
                    page = ABOUT_PAGE
                }
                "support" -> {
                    page = SUPPORT_PAGE
                }
            }

            binding.fragmentSupportWebview.webViewClient = webViewClient()
            // Cached copies are used when present, even if stale, before going to the network.
            binding.fragmentSupportWebview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // Needed for the javascript: scroll run in onPageFinished.
            binding.fragmentSupportWebview.settings.javaScriptEnabled = true
            binding.fragmentSupportWebview.loadUrl(page)
        }

        return binding.root
    }

    /**
     * Inner so it can reach the fragment's binding.
     */
    inner class webViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Runs after every finished page, including later navigations within the WebView.
            binding.webProgressBar.visibility = View.GONE
            // Scroll the loaded page to its main content area
            val jsCode = "javascript:document.getElementById(\"et-main-area\").scrollIntoView();"
            view?.loadUrl(jsCode)
        }
    }


}
