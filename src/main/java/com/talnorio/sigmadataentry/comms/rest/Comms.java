package com.talnorio.sigmadataentry.comms.rest;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.ItemCache;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.Channel;
import com.talnorio.sigmadataentry.comms.proxies.Database;
import com.talnorio.sigmadataentry.comms.proxies.DocumentInformation;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxyFactory;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.Reading;
import com.talnorio.sigmadataentry.comms.rest.exceptions.CommandException;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ItemNotFoundException;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.HFDReading;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.engine.application.DecodeRepresentation;
import org.restlet.engine.util.Base64;
import org.restlet.ext.xml.XmlRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *  The primary interface class for the REST based gateway, this handles everything to do with talking
 *  and being talked to over the REST based interface (storage of offline data is handled by a different class)
 *
 */
public class Comms {
    /** The minimum API version supported, API must be version 1 or above */
    public static final int MIN_API_VERSION = 1;

    /**
     * Lazily created single instance, only ever assigned inside the synchronized getInstance.
     */
    private static Comms instance;

    /**
     * Credentials handed to the resource pool on every request. They stay null after logout until
     * setAuthenticationParamters is called again.
     */
    private String company;
    private String password;
    private String username;

    /**
     * Swapped for a fresh pool on logout and whenever new credentials are set, so requests after
     * that never draw a resource holding the earlier account or address.
     */
    private ResourcePool resourcePool = new ResourcePool();

    private Comms() {
    }

    /**
     * Synchronized so that two threads calling this first at the same time still end up sharing
     * one instance.
     */
    public static final synchronized Comms getInstance() {
        if(instance==null) {
            instance = new Comms();
        }

        return instance;
    }

    /**
     * Logs the user out of the server (deleting auth parameters)
     */
    public void logout() {
        // Clears credentials, pool and the shared item cache together, so a later login starts
        // with no items cached from this session.
        company = null;
        username = null;
        password = null;
        resourcePool = new ResourcePool();
        ItemCache.clear();
    }

    /**
     * Sets the authentication parameters to be used whilst communicating with the server
     * @param company Company name
     * @param username Username
     * @param password Password
     */
    public void setAuthenticationParamters(String company, String username, String password) {
        this.company = company;
        this.username = username;
        this.password = password;
        resourcePool = new ResourcePool();
    }

    /**
     * Gets a field for an item from its XSL name
     * @param database Database ID
     * @param itemId Item ID
     * @param classStr Class string for the item (full class name)
     * @param field XSL Name for the field
     * @return Field data
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public Field getItemField(Database database, int itemId, String classStr, String field) throws IOException, CommandException {
        try {
            // Arguments are positional: database name, class string, item id, field name. Only the
            // first field element is read. A response with none makes item(0) return null, and the
            // NullPointerException that follows is not wrapped.
            Document d = buildRequest("GetItemField", database.getDatabaseName(),
                                     classStr, Integer.toString(itemId), field);
            Document response = doRequest(d);
            NodeList arguments = response.getElementsByTagName("field");
            NamedNodeMap attributes = arguments.item(0).getAttributes();
            String fieldType = attributes.getNamedItem("fieldType").getNodeValue();
            String fieldData = attributes.getNamedItem("value").getNodeValue();
            return Field.fieldFrom(fieldData, fieldType);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Gets all the fields for an item
     * @param database Database ID
     * @param itemId Item ID
     * @param classStr Class string for the item (full class name)
     * @param item Item proxy to store the field data into (uses XSL names)
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public void getItemFields(Database database, int itemId, String classStr, ItemProxy item) throws IOException, CommandException {
        try {
            Document d = buildRequest("GetItem", database.getDatabaseName(),
                                     classStr, Integer.toString(itemId));
            Document response = doRequest(d);
            NodeList arguments = response.getElementsByTagName("field");
            for(int i=0;i<arguments.getLength();i++) {
                NamedNodeMap attributes = arguments.item(i).getAttributes();
                String fieldType = attributes.getNamedItem("fieldType").getNodeValue();
                String fieldName = attributes.getNamedItem("fieldName").getNodeValue();
                String fieldData = attributes.getNamedItem("value").getNodeValue();
                Field fieldVal = Field.fieldFrom(fieldData, fieldType);
                // Item fields carry the referenced item's id and class as extra attributes. The
                // raw value is replaced by a proxy for that item, so the caller receives an
                // ItemProxy rather than text.
                if(fieldType.equals(FieldType.ITEM.getName())) {
                    int fieldItemId = Integer.parseInt(attributes.getNamedItem("fieldItemId").getNodeValue());
                    String fieldItemClass = attributes.getNamedItem("fieldItemClass").getNodeValue();
                    ItemProxy itemProxy = ItemProxyFactory.createItemProxy(fieldItemId, fieldItemClass);
                    fieldVal.setField(itemProxy);
                } else if(fieldType.equals(FieldType.BASEITEM.getName())) {
                }
                // Values are stored under the fieldName the server sends.
                item.setField(fieldName, fieldVal.getField());
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Gets a list of child items
     * @param parent Parent item
     * @param className Class being looked for
     * @param database Database being used
     * @param allowOnline Allow online
     * @param <T> Generic type info (used to maintain the type of the after seralising and deserialising)
     * @return List item result
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public final <T extends ItemProxy> List<T> getChildItems(ItemProxy parent, Class<T> className, Database database, boolean allowOnline) throws IOException, CommandException {
        // Both checks run before any store or network access.
        if(parent==null) {
            throw new RuntimeException("Parent was null");
        }
        if(database==null) {
            throw new RuntimeException("Database is null");
        }
        ArrayList<T> children = new ArrayList<T>();

        // Offline cache key, which must match exactly between write and read. Class.toString adds
        // a "class " prefix, so parent 42 in database "Main" gives "childitems:42 class <full
        // class name>:Main".
        String key = "childitems:" + parent.getId() + " " + className + ":" + database.getDatabaseName();

        SiSQL sql = SiSQL.getInstance(AppState.getCurrentContext());
        // Goes online only when the app is working online and the caller allows it. Otherwise the
        // last stored list is returned, which may be stale or empty.
        if(State.getInstance().isWorkingOnline() && allowOnline) {
            try {
                Document d = buildRequest("GetChildItems", database.getDatabaseName(),
                                         Integer.toString(parent.getId()),
                                         ItemProxyFactory.getRemoteClassForType(className));
                Document response = doRequest(d);
                NodeList arguments = response.getElementsByTagName("item");
                for(int i=0;i<arguments.getLength();i++) {
                    Node node = arguments.item(i);
                    int id = Integer.parseInt(node.getAttributes().getNamedItem("id").getNodeValue());

                    // A cached instance is reused so existing references stay shared. New
                    // instances get only id and name and are written to the store.
                    T c = (T) ItemCache.get(className, id);

                    if(c==null) {
                        // The class needs a public no-argument constructor. Any failure here,
                        // including a CommandException from doRequest, leaves as an IOException
                        // through the catch below.
                        c = className.newInstance();
                        c.setId(id);
                        c.setName(String.valueOf(node.getAttributes().getNamedItem("name").getNodeValue()));
                        sql.storePutItemProxy(c);
                    }

                    children.add(c);
                }

                // Overwrites the previous offline copy for this key. It is written only after
                // every item was handled.
                sql.storePutData(key, children);
            } catch (Throwable e) {
                e.printStackTrace();
                sql.close();
                throw new IOException(e);
            }
        } else {
            // The store can return null when nothing was saved. replaceWithStore accepts null, and
            // the check below turns it into an empty list.
            children = (ArrayList<T>) sql.storeGetData(key, className);
            replaceWithStore(children, sql);

            if(children==null) {
                children = new ArrayList<T>();
            }
        }

        sql.close();

        return children;
    }

    /**
     * Replaces items in a List with their cached versions in a chosen data store as defined by SiSQL
     * @param l List to replace data in
     * @param sql SiSQL DB to use as a source for replacing
     * @param <T> Generic type info
     */
    public <T extends ItemProxy> void replaceWithStore(List<T> l, SiSQL sql) {
        // A null list is left alone and null entries are skipped. An entry with no stored copy
        // keeps its original object and is logged.
        if(l!=null) {
            for(int i=0;i<l.size();i++) {
                ItemProxy listItem = l.get(i);
                if(listItem!=null) {
                    T storeItem = (T) sql.storeGetItemProxy(listItem.getClass(),listItem.getId(), 0l);

                    if(storeItem!=null) {
                        // Replaced in place, so the list keeps its size and order.
                        l.set(i, storeItem);
                    } else {
                        Debug.d("Store item not found for item:" + listItem.getClass() + " id:" + listItem.getId());
                    }
                }
            }
        }
    }

    /**
     * Searches for a meter by name
     * @param searchTerm Search term to look for
     * @param database Database to use for the search
     * @return Array list of Meter objects
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public List<Meter> searchForMeters(String searchTerm, Database database) throws IOException, CommandException {
        // Always queries the server, whatever the online state. Meters not found in the store go
        // only into the item cache, and only if absent, so an existing cached instance is kept.
        ArrayList<Meter> meters = new ArrayList<Meter>();

        SiSQL sql = SiSQL.getInstance(AppState.getCurrentContext());

        try {
            // Searches the "name" field of the server-side class named here for searchTerm.
            Document d = buildRequest("SearchAllItems", database.getDatabaseName(),
                                     "com.talnorio.libraries.blend.domain.Meter", "name", searchTerm);
            Document response = doRequest(d);
            NodeList arguments = response.getElementsByTagName("item");
            for(int i=0;i<arguments.getLength();i++) {
                Class<Meter> c = Meter.class;
                Node node = arguments.item(i);
                int id = Integer.parseInt(node.getAttributes().getNamedItem("id").getNodeValue());

                Meter m = (Meter) sql.storeGetItemProxy(c,id,0l);

                if(m==null) {
                    m = new Meter();
                    m.setId(id);
                    m.setName(String.valueOf(node.getAttributes().getNamedItem("name").getNodeValue()));

                    ItemCache.putIfAbsent(m);
                }

                meters.add(m);
            }
            return meters;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            sql.close();
        }
    }

    /**
     * Builds a request to be sent to the server to invoke a command
     * @param command Command name to invoke
     * @param parameters Parameters to be sent with the command
     * @return Request object
     * @throws ParserConfigurationException If a Parser exception occurs
     */
    public Document buildRequest(String command, String... parameters) throws ParserConfigurationException {
        // Builds <command name="X"><argument>p1</argument>...</command>. Argument order is what
        // the server reads: buildRequest("GetItem", "Main", "cls", "7") yields three argument
        // elements in that order. A null array, as passed with (String[])null, yields a command
        // with no arguments.
        Document d = makeDocument();
        Element commandEle = d.createElement("command");
        commandEle.setAttribute("name", command);
        d.appendChild(commandEle);

        if(parameters!=null) {
            for(String argument : parameters) {
                Element argumentEle = d.createElement("argument");
                argumentEle.setTextContent(argument);
                commandEle.appendChild(argumentEle);
            }
        }

        d.normalizeDocument();

        return d;
    }

    /**
     * Checks that the currently stored login details are correct and valid for the currently configured
     * server, also performs API version checking
     * @return True if it worked, exception otherwise
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public synchronized boolean checkLogin() throws IOException, CommandException {
        // Synchronized on this instance, so only one login check runs at a time.
        try {
            // Check version
            try {
                // The version is checked first so that an old gateway gets a clear message. A
                // command failure, or a reply with no version element, is treated the same way.
                Document d = buildRequest("GetVersion", (String[])null);
                Document response = doRequest(d);
                NodeList arguments = response.getElementsByTagName("version");
                if(arguments!=null && arguments.item(0)!=null) {
                    int versionNumber = Integer.parseInt(arguments.item(0).getAttributes().getNamedItem("number").getNodeValue());

                    // Min API version is 1, if the server replies with a number lower than that then the gateway needs updating
                    if(versionNumber < MIN_API_VERSION) {
                        throw new IOException("Your gateway software is out of date for this app - please contact TEAM support");
                    }

                    Debug.d("API Version number: "+versionNumber);
                } else {
                    throw new IOException("Your gateway software is out of date for this app - please contact TEAM support");
                }
            } catch(CommandException e) {
                throw new IOException("Your gateway software is out of date for this app - please contact TEAM support");
            }



            // The first database listed becomes the current one and any others are ignored. An
            // empty list means the account has no database rights or the address is wrong.
            Document d = buildRequest("GetDatabases", (String[])null);
            Document response = doRequest(d);
            NodeList arguments = response.getElementsByTagName("database");
            if(arguments.getLength()>0) {
                Node dbNode = arguments.item(0);
                String databaseName = dbNode.getAttributes().getNamedItem("name").getNodeValue();
                State.getInstance().setDatabase(new Database(databaseName));
                return true;
            } else {
                throw new IOException("There are no database permissions set on the server for this user account or the remote server address is incorrect");
            }
        } catch (Throwable e) {
            // Catches everything, so callers only ever get an IOException carrying the original
            // message, never a CommandException.
            Debug.d(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Gets item objects (either from the cache or from the data store)
     * @param className Class of the target item
     * @param id ID of the target item
     * @return Item from store or cache
     * @throws ItemNotFoundException If the item is not found
     */
    public final ItemProxy getItemOrCached(final String className, final int id) throws ItemNotFoundException {
        // Lookup order: item cache, then local store, then a new instance filled by retrieveFully.
        // Items found in the store are not added to the cache here. ItemNotFoundException passes
        // through. Any other failure, such as an unknown class name or no no-argument constructor,
        // becomes a RuntimeException.
        try {
            ItemProxy item = ItemCache.get(className, id);

            if(item==null) {
                SiSQL sql = SiSQL.getInstance(AppState.getCurrentContext());
                item = sql.storeGetItemProxy(Class.forName(className),id,0l);

                // Closed before retrieveFully, so no store handle is held during the network
                // calls.
                sql.close();

                if(item==null) {
                    item = (ItemProxy) Class.forName(className).newInstance();
                    item.setId(id);

                    // Fully populate it from REST calls
                    item.retrieveFully();
                }
            }

            return item;

        } catch (ItemNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();

            throw new RuntimeException("Failed to create item (code issue)", e);
        }
    }

    /**
     * Creates a new Document for a request
     * @return An instance of the Document object
     * @throws ParserConfigurationException If a Parser exception occurs
     */
    private final Document makeDocument() throws ParserConfigurationException {
        DocumentBuilder postXml;
        postXml = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return postXml.newDocument();
    }

    /**
     * Performs a REST request
     * @param postXml Data to be posted as XML
     * @return Resulting response
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Comamnd exception occurs
     */
    private final Document doRequest(Document postXml) throws IOException, CommandException {
        // Borrowed for the current credentials. It goes back to the pool only after the body has
        // been read in full, and is released instead on socket or other failures.
        final ClientResource resource = resourcePool.getResource(company, username, password);
        boolean freed = false;

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(postXml);

            // 6000 is only the starting capacity. The buffer grows for larger requests.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(6000);
            StreamResult result = new StreamResult(bos);

            transformer.transform(source, result);

            // The body is written from the already serialised text. No input source is given,
            // because this representation is only sent.
            Representation r = new XmlRepresentation(MediaType.TEXT_XML) {
                @Override
                public void write(Writer writer) throws IOException {
                    writer.write(bos.toString());
                }

                @Override
                public InputSource getInputSource() throws IOException {
                    return null;
                }
            };

            Representation rep = resource.post(r);

            // Undoes any content encoding on the response before the text is read.
            Representation r2 = new DecodeRepresentation(rep);

            String xml = r2.getText();
            // Returned before parsing, so a failure element below needs no further cleanup of the
            // resource, and a failure after this point must not release it again.
            resourcePool.freeResource(resource);
            freed = true;

            DocumentBuilderFactory responseFactory = DocumentBuilderFactory.newInstance();
            // Turns off external entity loading where the parser supports it. Otherwise the
            // parser's defaults stay in place.
            try {
                responseFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                responseFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Parser does not support these features, keep its defaults
            }

            // String.getBytes uses the platform default charset, matching how the request text was
            // produced.
            Document doc = responseFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));

            // A failure element anywhere in the response becomes an exception. Its type picks the
            // subclass through FailureType, and unknown types give a plain CommandException. If
            // create returns null, the throw raises a NullPointerException, which the last catch
            // turns into an IOException without releasing the pooled resource.
            NodeList error = doc.getElementsByTagName("failure");
            if(error!=null && error.getLength()>0) {
                int failureType = Integer.parseInt(error.item(0).getAttributes().getNamedItem("type").getNodeValue());
                String message = error.item(0).getAttributes().getNamedItem("message").getNodeValue();

                throw FailureType.create(failureType, message);
            } else {
                return doc;
            }
        } catch(SocketException e) {
            resource.release();
            throw new IOException(e.getMessage());
        } catch(CommandException e) {
            // Rethrown unchanged. The resource was already returned to the pool before parsing.
            throw e;
        } catch (Throwable e) {
            if (!freed) {
                resource.release();
            }
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Gets an up to 100 readings from the last readings from a channel
     * @param channel Channel to get readings for
     * @param database Database to use
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public void getChannelDataForChannel(Channel channel, Database database) throws IOException, CommandException {
        // Asks for the last 100 readings. The key joins id and class name with no separator:
        // channel 12 in "Main" gives "channeldata:12<full class name>:Main".
        ArrayList<Reading> readings = new ArrayList<Reading>();

        String key = "channeldata:" + channel.getId() + channel.getClass().getName() + ":" + database.getDatabaseName();

        SiSQL sql = SiSQL.getInstance(AppState.getCurrentContext());
        // Unlike getChildItems, there is no caller flag here to force the offline path.
        if(State.getInstance().isWorkingOnline()) {
            try {
                Document d = buildRequest("GetLastXChannelReadings", database.getDatabaseName(),
                                         ItemProxyFactory.getRemoteClassForType(channel.getClass()),
                                         Integer.toString(channel.getId()), "100");
                Document response = doRequest(d);
                NodeList arguments = response.getElementsByTagName("reading");
                for(int i=0;i<arguments.getLength();i++) {
                    Node node = arguments.item(i);
                    NamedNodeMap attributes = node.getAttributes();

                    long date = Long.parseLong(attributes.getNamedItem("date").getNodeValue());
                    int status = Integer.parseInt(attributes.getNamedItem("status").getNodeValue());

                    double value = Double.parseDouble(attributes.getNamedItem("value").getNodeValue());

                    Reading r = new Reading();
                    r.setOccurance(date);
                    r.setStatus(status);
                    r.setValue(value);

                    readings.add(r);
                }

                // Written only after every reading parsed, so a bad value leaves the previous
                // stored copy intact.
                sql.storePutData(key, readings);
            } catch (Throwable e) {
                e.printStackTrace();
                sql.close();
                throw new IOException(e);
            }
        } else {
            readings = (ArrayList<Reading>) sql.storeGetData(key, readings.getClass());

            // The channel always receives a non-null list, empty when nothing was stored.
            if(readings==null) {
                readings = new ArrayList<Reading>();
            }
        }

        sql.close();

        channel.setReadings(readings);
    }

    /**
     * Adds a file to an item
     * @param database Database to use
     * @param itemProxy Item to add attachment to
     * @param data Data to add
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public void addDocumentToItem(Database database, ItemProxy itemProxy, byte[] data) throws IOException, CommandException {
        // The whole attachment is Base64 encoded and sent inline as the last argument. The request
        // grows to about 4/3 of the data: 3000 bytes become 4000 characters.
        String base64Encoded = Base64.encode(data,false);

        try {
            Document d = buildRequest("AddDocument", database.getDatabaseName(),
                                     ItemProxyFactory.getRemoteClassForType(itemProxy.getClass()),
                                     Integer.toString(itemProxy.getId()), base64Encoded);
            // The reply body is ignored. Success means no failure element came back.
            doRequest(d);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Adds a new reading to a channel
     * @param database Database to use
     * @param channel Channel to add reading to
     * @param newReading Reading to add
     * @param validatorOverrideHash Override hash for the validator (cached from a previous call)
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public void addReadingToChannel(Database database, Channel channel, Reading newReading, String validatorOverrideHash) throws IOException, CommandException {
        try {
            System.out.println("Adding reading to channel");
            // Only whether validatorOverrideHash is null is sent, as "true" or "false", never the
            // hash itself.
            Document d = buildRequest("AddReadingToChannel", database.getDatabaseName(),
                                     ItemProxyFactory.getRemoteClassForType(channel.getClass()),
                                     Integer.toString(channel.getId()),
                                     Long.toString(newReading.getOccurance()),
                                     Integer.toString(HFDReading.DATA_EDITED_MANUALLY),
                                     Double.toString(newReading.getValue()),
                                     Boolean.toString(validatorOverrideHash==null));
            doRequest(d);
            System.out.println("Adding reading to channel DONE");
        } catch(CommandException e) {
            // Passed through unwrapped so callers can react to specific subclasses such as
            // ValidatorFailedException.
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Gets a list of all documents for an item
     * @param itemProxy Item to find documents for
     * @param database Database to use
     * @return A List of documents for the item
     * @throws IOException If an IO exception occurs
     * @throws CommandException If a Command exception occurs
     */
    public List<DocumentInformation> getDocumentsForItem(ItemProxy itemProxy, Database database) throws IOException, CommandException {
        List<DocumentInformation> infos = new ArrayList<DocumentInformation>();

        // Written on the online path and read on the offline path below.
        String key = "docs:" + itemProxy.getId() + itemProxy.getClass().getName() + ":" + database.getDatabaseName();

        SiSQL sql = SiSQL.getInstance(AppState.getCurrentContext());
        if(State.getInstance().isWorkingOnline()) {
            try {
                Document d = buildRequest("GetDocumentsForItem", database.getDatabaseName(),
                                         ItemProxyFactory.getRemoteClassForType(itemProxy.getClass()),
                                         Integer.toString(itemProxy.getId()), "image/", Boolean.toString(true));
                Document response = doRequest(d);
                NodeList arguments = response.getElementsByTagName("document");
                for(int i=0;i<arguments.getLength();i++) {
                    Node node = arguments.item(i);
                    NamedNodeMap attributes = node.getAttributes();

                    int id = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());

                    // Check cache before downloading the whole document
                    String docKey = "di:" + id + ":" + itemProxy.getId();

                    DocumentInformation di = (DocumentInformation) sql.storeGetData(docKey, DocumentInformation.class);

                    if(di==null) {
                        // A document the server no longer returns comes back null. It is logged
                        // and not stored, so it is requested again next time.
                        di = getDocument(itemProxy, database, id);

                        if(di!=null) {
                            sql.storePutData(docKey, di);
                        }
                    }

                    if(di!=null) {
                        infos.add(di);
                    } else {
                        Debug.d("Document: " + id + " did not exist in database for item: " + itemProxy.getId());
                    }
                }

                sql.storePutData(key, infos);
            } catch (Throwable e) {
                e.printStackTrace();
                sql.close();
                throw new IOException(e);
            }
        } else {
            // A null from the store becomes an empty list.
            infos = (List<DocumentInformation>) sql.storeGetData(key, infos.getClass());

            if(infos==null) {
                infos = new ArrayList<DocumentInformation>();
            }
        }

        sql.close();

        return infos;
    }

    /**
     * Gets a document for an object
     * @param itemProxy Item to get document for
     * @param database Database to use
     * @param docId Document ID to get
     * @return Document information POJO, or null
     * @throws IOException If an IO exceoption occurs
     * @throws CommandException If a Command exception occurs
     */
    public DocumentInformation getDocument(ItemProxy itemProxy, Database database, int docId) throws IOException, CommandException {
        DocumentInformation di = null;

        try {
            Document d = buildRequest("GetDocumentForItem", database.getDatabaseName(),
                                     ItemProxyFactory.getRemoteClassForType(itemProxy.getClass()),
                                     Integer.toString(itemProxy.getId()), Integer.toString(docId));
            Document response = doRequest(d);
            NodeList arguments = response.getElementsByTagName("document");
            // If several document elements come back, the last one wins. With none, null is
            // returned.
            for(int i=0;i<arguments.getLength();i++) {
                Node node = arguments.item(i);
                NamedNodeMap attributes = node.getAttributes();

                String filename = attributes.getNamedItem("filename").getNodeValue();
                String mimeType = attributes.getNamedItem("mimeType").getNodeValue();
                String mimeData = attributes.getNamedItem("data").getNodeValue();
                int mDocId = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());

                // The whole document is decoded into memory at once.
                byte[] data = Base64.decode(mimeData);

                di = new DocumentInformation(mimeType, data, filename, itemProxy, mDocId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        return di;
    }
}
