/*
 * Shows the services the user has joined and handles joining a new one from an invite. On view
 * creation it draws the list from JSON cached under "SERVISES_OBJECT" in the configuration
 * service, then refetches from the server on every start and on a home press while
 * isShowJoinedItem is set. Each fetch turns the server's string maps into ServiceObject items in
 * serviceObjectList, writes them back to the cache and rebuilds the adapter. An "id" extra on the
 * activity's intent starts a token lookup, then a confirm dialog, then a join call, then a
 * refetch. Each request has a Retrofit twin that follows the same branches.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.SimpleTextView
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServicesFragment : BaseScreen(), ServiceItemOnClick {
    /**
     * Set in onCreateView and used for toasts and dialogs; it may be the application context when
     * the fragment has none.
     */
    var mContext: Context? = null
    private var serviceFragmentView: ServiceFragmentView? = null
    private var joinedRecyclerView: RecyclerView? = null
    private var servicesAdapter: ServicesAdapter? = null
    /**
     * Raw rows from the last joined-services response, each a map keyed by "serviceId",
     * "description", "label" and "nickname".
     */
    internal var servicesMapList: ArrayList<LinkedTreeMap<String, String>>? = null
    private var progressBar: ProgressBar? = null
    /**
     * Created empty in onCreateView; the fetch handlers fill it only when it is non-null, so a
     * response that lands before onCreateView leaves the list and cache untouched.
     */
    internal var serviceObjectList: ArrayList<ServiceObject>? = null
    private var joinedDesc: SimpleTextView? = null
    private var notJoinedService: TextView? = null
    /**
     * When true, a home press clears it and refetches the joined list.
     */
    private var isShowJoinedItem = false

    /**
     * Fetches joined services through the registration service, skipping the request and showing a
     * not-connected toast when offline. The progress bar is shown before the call and hidden again
     * by showJoinedServicesList or showNotJoinedServiceUi.
     */
    private fun getJoinedServicesList() {
        if (Engine.getInstance().networkService.isOnline) {
            progressBar?.visibility = View.VISIBLE
            Engine.getInstance().registrationService.requestGetJoinedServiceList(object : IRegistrationRequestsCallBack {
                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    result as ServiceResult<ArrayList<LinkedTreeMap<String, String>>>
                    if (result.isOk) {
                        // A non-null body, or one of the two listed messages, counts as a list
                        // answer; any other OK result falls to the branch below.
                        if (result.body != null || result.message == "USER_SERVICES" || result.message == "SERVICES_NOT_EXIST"
                        ) {
                            servicesMapList = result.body as ArrayList<LinkedTreeMap<String, String>>
                            if (servicesMapList != null) {
                                // An empty list clears the cache by storing null, so the next
                                // onCreateView also shows the not-joined view.
                                if (servicesMapList!!.isEmpty()) {
                                    Engine.getInstance().configurationService.putString("SERVISES_OBJECT", null, true)
                                    showNotJoinedServiceUi()
                                    return null
                                }
                            }

                            if (servicesMapList != null) {
                                if (serviceObjectList != null) {
                                    serviceObjectList?.clear()

                                    // Each map becomes one ServiceObject, with "label" going to
                                    // name. For example, {"serviceId":"7","label":"Gym"} gives
                                    // serviceId "7" and name "Gym", and absent keys stay null.
                                    for (i in servicesMapList!!.indices) {
                                        val model = ServiceObject()
                                        model.serviceId = servicesMapList!![i]["serviceId"]
                                        model.description = servicesMapList!![i]["description"]
                                        model.name = servicesMapList!![i]["label"]
                                        model.nickname = servicesMapList!![i]["nickname"]

                                        serviceObjectList!!.add(model)
                                    }
                                    // The cached JSON is what onCreateView reads back, so the list
                                    // can show before the next response arrives.
                                    val gsonString = Gson().toJson(serviceObjectList)
                                    Engine.getInstance().configurationService.putString("SERVISES_OBJECT", gsonString, true)

                                    showJoinedServicesList(serviceObjectList!!)
                                }
                            }
                        } else if (result.body == null || result.message == "UNKNOWN") {
                            showCustomToast(MainApplication.getMainContext(), R.string.not_connected)
                        }
                    } else {
                        showCustomToast(MainApplication.getMainContext(), R.string.not_connected)
                    }
                    return null
                }

                override fun onPreExecute(): Any? {
                    progressBar?.visibility = View.GONE
                    return null
                }
            })
        } else {
            showCustomToast(MainApplication.getMainContext(), R.string.not_connected)

        }

    }

    /**
     * Retrofit version of getJoinedServicesList with the same branches and cache writes.
     */
    private fun getJoinedServicesListByRetrofit() {
        if (Engine.getInstance().networkService.isOnline) {
            progressBar?.visibility = View.VISIBLE
            HTTPServices.requestGetJoinedServiceList(object : Callback<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>> {
                override fun onFailure(call: Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>, t: Throwable) {
                    showCustomToast(mContext, R.string.not_connected)
                }

                override fun onResponse(call: Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>,
                                        response: Response<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>) {
                    // Any HTTP response hides the progress bar, whatever its status or body.
                    progressBar?.visibility = View.GONE
                    if (response.isSuccessful && response.body() != null) {
                        // Returns early unless the payload has a body or one of the two list
                        // messages; in that case the inner test holds and a toast shows.
                        if (response.body()?.body == null && !response.body()!!.message.equals("USER_SERVICES")
                                && !response.body()?.message.equals("SERVICES_NOT_EXIST")) {
                            if (response.body()?.body == null || response.body()?.message.equals("UNKNOWN")) {
                                showCustomToast(mContext, R.string.not_connected)
                            }
                            return
                        }
                        servicesMapList = response.body()!!.body as ArrayList<LinkedTreeMap<String, String>>
                        if (servicesMapList != null) {
                            if (servicesMapList!!.isEmpty()) {
                                Engine.getInstance().configurationService.putString("SERVISES_OBJECT", null, true)
                                showNotJoinedServiceUi()
                                return
                            }
                        }

                        if (servicesMapList != null) {
                            if (serviceObjectList != null) {
                                serviceObjectList?.clear()

                                for (i in servicesMapList!!.indices) {
                                    val model = ServiceObject()
                                    model.serviceId = servicesMapList!![i]["serviceId"]
                                    model.description = servicesMapList!![i]["description"]
                                    model.name = servicesMapList!![i]["label"]
                                    model.nickname = servicesMapList!![i]["nickname"]

                                    serviceObjectList!!.add(model)
                                }
                                val gsonString = Gson().toJson(serviceObjectList)
                                Engine.getInstance().configurationService.putString("SERVISES_OBJECT", gsonString, true)

                                showJoinedServicesList(serviceObjectList!!)
                            }
                        }
                    }
                }
            })
        } else {
            showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Looks up the service behind an invite token and, on success, asks the user to confirm
     * joining it.
     */
    private fun getServicesByToken(token: String) {
        if (Engine.getInstance().networkService.isOnline) {
            Engine.getInstance().registrationService.requestGetServicesByToken(token, object : IRegistrationRequestsCallBack {
                override fun onPreExecute(): Any? {
                    return null
                }

                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    result as ServiceResult<Map<String, String>>
                    if (result.isOk) {
                        // A null body with one of the three listed messages shows the join error
                        // dialog; any other message shows nothing.
                        if (result.body == null) {
                            when (result.message) {
                                "CUSTOMER_NOT_FOUND", "VALIDATION_ERROR", "UNKNOWN" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                                }
                            }
                        } else {
                            if (result.body != null) {
                                // The body is one map; only its "serviceId" and "label" entries
                                // are read, and they feed the confirm dialog.
                                val serviceMap = result.body as Map<String, String>
                                val serviceId = serviceMap["serviceId"]
                                val serviceLabel = serviceMap["label"]

                                showJoinedServiceDialog(serviceId, serviceLabel)
                            }
                        }
                    } else {
                        // On a failed result, a null message also shows the join error dialog; an
                        // unlisted non-null message shows nothing.
                        if (result.message != null) {
                            when (result.message) {
                                "CUSTOMER_NOT_FOUND", "VALIDATION_ERROR", "UNKNOWN" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                                }
                            }
                        } else {
                            AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                        }
                    }
                    return null
                }
            })
        } else {
            showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Retrofit version of getServicesByToken. Here any unsuccessful HTTP status or empty payload
     * shows the join error dialog.
     */
    private fun getServicesByTokenByRetrofit(token: String) {
        if (Engine.getInstance().networkService.isOnline) {
            HTTPServices.requestGetServicesByToken(token, object : Callback<ServiceResult<Map<String, String>>> {
                override fun onResponse(call: Call<ServiceResult<Map<String, String>>>, response: Response<ServiceResult<Map<String, String>>>) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.body == null) {
                            when (response.body()?.message) {
                                "CUSTOMER_NOT_FOUND", "VALIDATION_ERROR", "UNKNOWN" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                                }
                            }
                        } else if (response.body()?.body != null) {
                            val serviceMap = response.body()!!.body as Map<String, String>
                            val serviceId = serviceMap["serviceId"]
                            val serviceLabel = serviceMap["label"]
                            showJoinedServiceDialog(serviceId, serviceLabel)
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                    }
                }

                override fun onFailure(call: Call<ServiceResult<Map<String, String>>>, t: Throwable) {
                }
            })
        } else {
            showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Joins the service for an invite id. A null body with "ALREADY_JOINED" shows the
     * already-connected dialog. The three listed error messages show the unable-to-connect dialog,
     * and a non-OK result shows it too.
     */
    private fun joinService(serviceInviteId: String) {
        if (Engine.getInstance().networkService.isOnline) {
            Engine.getInstance().registrationService.joinService(serviceInviteId, object : IRegistrationRequestsCallBack {
                override fun onPreExecute(): Any? {
                    return null
                }

                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    result as ServiceResult<Map<String, String>>
                    if (result.isOk) {
                        if (result.body == null) {
                            when (result.message) {
                                "ALREADY_JOINED" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.already_connect_dialog_title, R.string.already_connect_dialog_desc, true)
                                }
                                "BILLING_ERROR", "UNKNOWN", "INVITATION_NOT_EXIST" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                                }
                            }
                        } else {
                            if (result.body != null) {
                                // A successful join refetches the joined list. That fetch installs
                                // a new adapter when it returns, and the notify call only touches
                                // the adapter in place now.
                                getJoinedServicesList()
                                servicesAdapter?.notifyDataSetChanged()
                            } else {
                                AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                            }
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                    }
                    return null
                }
            })
        } else {
            showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Retrofit version of joinService. A network failure or an unsuccessful response shows the
     * unable-to-connect dialog.
     */
    private fun joinServiceByRetrofit(serviceInviteId: String) {
        if (Engine.getInstance().networkService.isOnline) {
            HTTPServices.requestJoinedService(serviceInviteId, object : Callback<ServiceResult<Map<String, String>>> {
                override fun onFailure(call: Call<ServiceResult<Map<String, String>>>, t: Throwable) {
                    AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                }

                override fun onResponse(call: Call<ServiceResult<Map<String, String>>>, response: Response<ServiceResult<Map<String, String>>>) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.body == null) {
                            when (response.body()?.message) {
                                "ALREADY_JOINED" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.already_connect_dialog_title, R.string.already_connect_dialog_desc, true)
                                }
                                "BILLING_ERROR", "UNKNOWN", "INVITATION_NOT_EXIST" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                                }
                            }
                        } else {
                            if (response.body()?.body != null) {
                                getJoinedServicesList()
                                servicesAdapter?.notifyDataSetChanged()
                            } else {
                                AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                            }
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                    }
                }
            })
        } else {
            showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Hands the tapped service to ServicesItemFragment through the screen service. ServiceObject
     * has to be Serializable, because putSerializable only accepts Serializable values.
     */
    private fun showJoinServiceView(serviceObject: ServiceObject) {
        val bundle = Bundle()
        bundle.putSerializable("SERVICES_OBJECT", serviceObject)
        screenService.showFragment(ServicesItemFragment::class.java, bundle)
    }

    /**
     * Builds the confirm dialog for a looked-up service, passing the invite id to joinService when
     * the user confirms.
     */
    private fun showJoinedServiceDialog(serviceInviteId: String?, name: String?) {
        if (mContext == null) {
            if (activity != null && !activity!!.isFinishing)
                return
        }
        // The service name fills the format slot of the dialog text; a null name is printed as
        // "null".
        val desc = String.format(mContext!!.getString(R.string.connect_service_dialog_desc), name)
        AlertDialogUtils.showAlertWithMessage(mContext, R.string.connect_service_dialog_title, desc, R.string.confirm, R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
            if (!TextUtils.isEmpty(serviceInviteId)) {
                joinService(serviceInviteId!!)
            }
        }, DialogInterface.OnClickListener { _, _ -> }, false)
    }

    /**
     * Shows the list view, hides the empty-state text and installs a fresh adapter. Each call
     * replaces the previous adapter rather than updating it.
     */
    private fun showJoinedServicesList(list: ArrayList<ServiceObject>) {
        progressBar?.visibility = View.GONE
        joinedRecyclerView?.visibility = View.VISIBLE
        joinedDesc?.visibility = View.VISIBLE
        notJoinedService?.visibility = View.GONE
        progressBar?.visibility = View.GONE

        servicesAdapter = ServicesAdapter(list)
        // Registers this fragment as the delegate, so row taps reach itemOnClick.
        servicesAdapter?.setDelegate(this)
        joinedRecyclerView?.adapter = servicesAdapter
    }

    /**
     * Shows the empty-state text and hides the list, its description and the progress bar.
     */
    private fun showNotJoinedServiceUi() {
        notJoinedService?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        joinedRecyclerView?.visibility = View.GONE
        joinedDesc?.visibility = View.GONE
        progressBar?.visibility = View.GONE
    }

    /**
     * Null items are ignored; any other item opens its detail screen.
     */
    override fun itemOnClick(serviceObject: ServiceObject?) {
        if (serviceObject != null) {
            showJoinServiceView(serviceObject)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has no context, so the view can
        // still be built.
        mContext = context ?: MainApplication.getMainContext()
        serviceFragmentView = ServiceFragmentView(mContext!!)
        setHasOptionsMenu(true)
        notJoinedService = serviceFragmentView?.notJoinedService
        joinedRecyclerView = serviceFragmentView?.joinedServiceRecyclerView
        joinedDesc = serviceFragmentView?.joinedDesc
        progressBar = serviceFragmentView?.progressBar

        // Must be set before the first fetch, because the response handlers only fill a non-null
        // list.
        serviceObjectList = ArrayList()
        val serviceJson = Engine.getInstance().configurationService.getString("SERVISES_OBJECT", null)
        // The TypeToken keeps the element type, so Gson builds ServiceObject items rather than
        // generic maps.
        val listType = object : TypeToken<ArrayList<ServiceObject>>() {}.type
        // With no cached string, fromJson returns null and the not-joined view is shown, as it is
        // for a cached empty array.
        var serviceJsonList = Gson().fromJson<ArrayList<ServiceObject>>(serviceJson, listType)
        if (serviceJsonList != null) {
            if (serviceJsonList.size != 0) {
                showJoinedServicesList(serviceJsonList)
            } else {
                showNotJoinedServiceUi()
            }
        } else {
            showNotJoinedServiceUi()
        }
        return serviceFragmentView
    }

    /**
     * Returns true for every item, so the fragment consumes all menu selections.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (isShowJoinedItem) {
                isShowJoinedItem = false
                getJoinedServicesList()
            }
        }
        // Items other than home are also reported as handled without any action.
        return true
    }

    /**
     * Refetches on each start so the list catches up with the cache drawn in onCreateView; the
     * fetch runs before super.onStart().
     */
    override fun onStart() {
        getJoinedServicesList()
        super.onStart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an activity there is no intent to read an invite from.
        if (activity == null) return
        // The "id" is taken off the activity's intent once read, so the token lookup and its
        // dialog run once per invite, not on every view creation.
        val intent = activity?.intent
        val extras = intent?.extras
        if (extras != null) {
            // The value under "id" is the invite token passed to the lookup; an empty or missing
            // one is ignored.
            val serviceInviteId = extras.getString("id")
            if (!TextUtils.isEmpty(serviceInviteId)) {
                intent?.removeExtra("id")
                getServicesByToken(serviceInviteId ?: "")
            }

        }
    }
}
