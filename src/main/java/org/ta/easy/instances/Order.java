/*
 * Holds the state of one order: its address points, payment, tariff, timing, cost, driver and
 * route, plus one shared instance reached through getInstance. updateOrderInstance copies another
 * order's fields into that shared instance, and cleanAll resets an order for reuse.
 * buildAddressForPush and buildJsonAddress turn the address points into push text and into
 * parallel JSON arrays. The Parcel constructor and writeToParcel must keep the same field order,
 * and enum fields travel as ordinals.
 */
package org.ta.easy.instances;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable {

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    /**
     * Created once when the class loads and never replaced; updateOrderInstance and the setters
     * change it in place.
     */
    private static Order ourInstance = new Order();
    private int idOrder;
    private int idCar;
    private OrderStatus _status;
    /**
     * Ordered address points. setItem, getRoad(int) and the two build methods index into this
     * list, and cleanAll clears it in place.
     */
    private List<AddressPush> _road = new ArrayList<>();
    /**
     * A single address held apart from _road; nothing in this class merges it into the road.
     */
    private AddressPush _tempAddress;
    /**
     * CASH is also the value after cleanAll and the value used when parceling a null payment type.
     */
    private PaymentType _paymentType = PaymentType.CASH;
    private String _tariff_car;
    private String _date;
    private String _distance;
    private String _time;
    private double _cost;
    private long _generalTime;
    private double _priceFact;
    private double _distanceFact;
    private long _timeWaitFact;
    private ArrayList<LatLng> _route = new ArrayList<>();
    private Driver _driverModel;
    private int _timeOnPost;
    /**
     * Starts as a new PreOrderTime so cleanAll can call atNow on it; a Parcel or
     * updateOrderInstance can replace it.
     */
    private PreOrderTime _preOrderTime = new PreOrderTime();
    private List<Integer> _add_tariff = new ArrayList<>();
    private String _comment = "";
    private String _paymentNonce = "";
    private boolean useBonus;

    public Order() {
    }

    /**
     * Reads in writeToParcel's order. Status and payment type arrive as ordinals, so reordering
     * the OrderStatus or PaymentType constants changes how parceled values decode.
     */
    protected Order(Parcel in) {
        idOrder = in.readInt();
        idCar = in.readInt();
        int statusOrdinal = in.readInt();
        _status = statusOrdinal == -1 ? OrderStatus.UNKNOWN : OrderStatus.values()[statusOrdinal];
        int paymentTypeOrdinal = in.readInt();
        _paymentType = paymentTypeOrdinal == -1 ? PaymentType.CASH : PaymentType.values()[paymentTypeOrdinal];
        _road = in.createTypedArrayList(AddressPush.CREATOR);
        _tempAddress = in.readParcelable(AddressPush.class.getClassLoader());
        _preOrderTime = in.readParcelable(PreOrderTime.class.getClassLoader());
        _route = in.createTypedArrayList(LatLng.CREATOR);
        _driverModel = in.readParcelable(Driver.class.getClassLoader());
        _tariff_car = in.readString();
        _add_tariff = new ArrayList<>();
        // readList fills an existing list, hence the fresh list created just above.
        in.readList(_add_tariff, Integer.class.getClassLoader());
        _date = in.readString();
        _distance = in.readString();
        _comment = in.readString();
        _paymentNonce = in.readString();
        _time = in.readString();
        _generalTime = in.readLong();
        _timeOnPost = in.readInt();
        _cost = in.readDouble();
        _priceFact = in.readDouble();
        _distanceFact = in.readDouble();
        _timeWaitFact = in.readLong();
        useBonus = in.readByte() != 0;
    }

    /**
     * Returns the same object on every call, so changes made through it are seen everywhere it is
     * used.
     */
    public static Order getInstance() {
        return ourInstance;
    }

    /**
     * Copies the given order's fields into the shared instance. Lists and nested objects are
     * assigned by reference, so afterwards both orders share the road, route and extra-tariff
     * lists. A later cleanAll on the shared instance therefore empties the given order's lists as
     * well.
     */
    public static void updateOrderInstance(Order order) {
        ourInstance._status = order.getStatus();
        ourInstance._paymentType = order.getPaymentType();
        ourInstance._road = order.getRoad();
        ourInstance._tempAddress = order.getTemp();
        ourInstance._preOrderTime = order.getPreOrderTime();
        ourInstance._route = order._route;
        ourInstance._driverModel = order.getDriverModel();
        ourInstance._tariff_car = order.getTariffCar();
        ourInstance._add_tariff = order.getTariffAdditional();
        ourInstance._date = order.getDate();
        ourInstance._distance = order.getDistance();
        ourInstance._comment = order.getComment();
        ourInstance._time = order.getTime();
        ourInstance._generalTime = order.getGeneralTime();
        ourInstance.idOrder = order.getIdOrder();
        ourInstance.idCar = order.idCar;
        ourInstance._timeOnPost = order.getTimeOnPost();
        ourInstance._cost = order.getCost();
        ourInstance._priceFact = order.getPriceFact();
        ourInstance._distanceFact = order.getDistanceFact();
        ourInstance._timeWaitFact = order.getTimeWaitFact();
        ourInstance.useBonus = order.isUseBonus();
    }

    public List<AddressPush> getRoad() {
        return _road;
    }

    /**
     * Does not throw for a position past the end; it returns a fresh empty AddressPush, which is
     * not added to the road.
     */
    public AddressPush getRoad(int position) {
        return isRoadExist(position) ? _road.get(position) : new AddressPush();
    }

    /**
     * @return true - if road is null or empty.
     */
    public boolean isRoadEmpty() {
        return _road == null || _road.isEmpty();
    }

    /**
     * @return true - if road is not null and not empty and have point for index.
     */
    public boolean isRoadExist(int index) {
        // For example, with three points, indices 0 to 2 give true and 3 gives false.
        return _road != null && !_road.isEmpty() && (_road.size() - 1) >= index;
    }

    public void setRoad(List<AddressPush> road) {
        _road = road;
    }

    /**
     * A position at or past the end appends instead of padding: with two points, setItem(5, a)
     * puts a at index 2.
     */
    public void setItem(int pos, AddressPush address) {
        if (_road.size() <= pos) {
            _road.add(address);
        } else {
            _road.set(pos, address);
        }
    }

    public AddressPush getTemp() {
        return _tempAddress;
    }

    public void setTemp(AddressPush tempAddress) {
        _tempAddress = tempAddress;
    }

    public String getComment() {
        // Null and "" both give ""; any other text is trimmed of surrounding whitespace.
        return _comment != null && !_comment.isEmpty() ? _comment.trim() : "";
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    public int getIdOrder() {
        return idOrder;
    }

    public void setIdOrder(int idOrder) {
        this.idOrder = idOrder;
    }

    public int getIdCar() {
        return idCar;
    }

    public void setIdCar(int idCar) {
        this.idCar = idCar;
    }

    public OrderStatus getStatus() {
        return _status;
    }

    public void setStatus(OrderStatus status) {
        _status = status;
    }

    public String getTariffCar() {
        return _tariff_car;
    }

    public void setTariffCar(String tariffCar) {
        _tariff_car = tariffCar;
    }

    public List<Integer> getTariffAdditional() {
        return _add_tariff;
    }

    public void setTariffAdditional(List<Integer> addTariff) {
        // Copies the given list, so later edits to the caller's list do not reach this order,
        // while the getter hands out the internal list itself.
        _add_tariff = new ArrayList<>(addTariff);
    }

    public String getDistance() {
        return _distance;
    }

    public void setDistance(String distance) {
        _distance = distance;
    }

    public String getTime() {
        return _time;
    }

    public void setTime(String time) {
        _time = time;
    }

    public double getCost() {
        return _cost;
    }

    public void setCost(double cost) {
        _cost = cost;
    }

    public void setRoute(ArrayList<LatLng> route) {
        _route = route;
    }

    public int getTimeOnPost() {
        return _timeOnPost;
    }

    public void setTimeOnPost(int timeOnPost) {
        _timeOnPost = timeOnPost;
    }

    public PaymentType getPaymentType() {
        return _paymentType;
    }

    public void setPaymentType(PaymentType type) {
        _paymentType = type;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        _date = date;
    }

    public Driver getDriverModel() {
        return _driverModel;
    }

    public void setDriverModel(Driver driverModel) {
        _driverModel = driverModel;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
    }

    public long getGeneralTime() {
        return _generalTime;
    }

    public void setGeneralTime(long generalTime) {
        this._generalTime = generalTime;
    }

    public double getPriceFact() {
        return _priceFact;
    }

    public void setPriceFact(double priceFact) {
        this._priceFact = priceFact;
    }

    public double getDistanceFact() {
        return _distanceFact;
    }

    public void setDistanceFact(double distanceFact) {
        this._distanceFact = distanceFact;
    }

    public long getTimeWaitFact() {
        return _timeWaitFact;
    }

    public void setTimeWaitFact(long timeWaitFact) {
        this._timeWaitFact = timeWaitFact;
    }

    public PreOrderTime getPreOrderTime() {
        return _preOrderTime;
    }

    public void setPreOrderTime(PreOrderTime preOrderTime) {
        _preOrderTime = preOrderTime;
    }

    @Override
    public String toString() {
        return "ORDER: \n" +
                "id_order= " + idOrder +
                ", \nidCar= " + idCar +
                ", \nstatus= " + _status +
                ", \nroad= " + _road +
                ", \ntempAddress= " + _tempAddress +
                ", \npaymentType= " + _paymentType +
                ", \ntariff_car= " + _tariff_car +
                ", \ndate= " + _date +
                ", \ndistance= " + _distance +
                ", \ncost= " + _cost +
                ", \nroute= " + _route +
                ", \ndriverModel= " + _driverModel +
                ", \ntimeOnPost= " + _timeOnPost +
                ", \ntime= " + _time +
                ", \npreOrderTime= " + _preOrderTime +
                ", \nadd_tariff= " + _add_tariff +
                ", \ngeneralTime= " + _generalTime +
                ", \npriceFact= " + _priceFact +
                ", \ndistanceFact= " + _distanceFact +
                ", \ntimeWaitFact= " + _timeWaitFact +
                ", \ncomment= " + _comment +
                ", \nuseBonus= " + useBonus;
    }

    /**
     * Status becomes null, not UNKNOWN, and idCar becomes -1. The payment type passes through null
     * and ends as CASH, and the pre-order time is reset through atNow. Driver, post time, general
     * time, the fact values and the payment nonce keep their values. Lists are cleared in place,
     * so any other holder of the same list objects sees them emptied.
     */
    public void cleanAll() {
        idOrder = 0;
        idCar = -1;
        _status = null;
        _road.clear();
        _tempAddress = null;
        _paymentType = null;
        _comment = "";
        _date = null;
        _distance = "";
        _time = null;
        _cost = 0.0;
        _route.clear();
        _tariff_car = null;
        _add_tariff.clear();
        useBonus = false;
        setPaymentType(PaymentType.CASH);
        getPreOrderTime().atNow();
    }

    /**
     * Joins the push text of each road point in order, with nothing added between points. Null
     * points are skipped, and an empty road gives "".
     */
    public String buildAddressForPush(Context context) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getRoad().size(); i++) {
            if (getRoad().get(i) != null) {
                sb.append(getRoad().get(i).buildAddressForPush(context));
            }
        }
        return sb.toString();
    }

    /**
     * Passes the same eight arrays to each non-null road point in order, then stores them on the
     * given JSON object. housing goes under "build" and apart under "room". An empty road still
     * stores eight empty arrays.
     */
    public void buildJsonAddress(Context context, JSONObject order) throws JSONException {
        JSONArray city = new JSONArray();
        JSONArray street = new JSONArray();
        JSONArray home = new JSONArray();
        JSONArray housing = new JSONArray();
        JSONArray entrance = new JSONArray();
        JSONArray apart = new JSONArray();
        JSONArray x = new JSONArray();
        JSONArray y = new JSONArray();

        for (int i = 0; i < getRoad().size(); i++) {
            if (getRoad().get(i) != null)
                getRoad().get(i).buildAddressJson(context, city, street, home, housing, entrance, apart, x, y);
        }
        order.put("city", city)
                .put("street", street)
                .put("home", home)
                .put("build", housing)
                .put("entrance", entrance)
                .put("room", apart)
                .put("x", x)
                .put("y", y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(idOrder);
        parcel.writeInt(idCar);
        // A null status is written as UNKNOWN's ordinal and a null payment type as CASH's, so both
        // read back non-null.
        parcel.writeInt((_status != null ? _status : OrderStatus.UNKNOWN).ordinal());
        parcel.writeInt((_paymentType != null ? _paymentType : PaymentType.CASH).ordinal());
        parcel.writeTypedList(_road);
        parcel.writeParcelable(_tempAddress, flags);
        parcel.writeParcelable(_preOrderTime, flags);
        parcel.writeTypedList(_route);
        parcel.writeParcelable(_driverModel, flags);
        parcel.writeString(_tariff_car);
        // Pairs with readList in the Parcel constructor.
        parcel.writeList(_add_tariff);
        parcel.writeString(_date);
        parcel.writeString(_distance);
        parcel.writeString(_comment);
        parcel.writeString(_paymentNonce);
        parcel.writeString(_time);
        parcel.writeLong(_generalTime);
        parcel.writeInt(_timeOnPost);
        parcel.writeDouble(_cost);
        parcel.writeDouble(_priceFact);
        parcel.writeDouble(_distanceFact);
        parcel.writeLong(_timeWaitFact);
        parcel.writeByte((byte) (useBonus ? 1 : 0));
    }
}
