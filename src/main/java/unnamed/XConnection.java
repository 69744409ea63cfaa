package unnamed;

// The connection the tasks would take for an "sms" url; no url here starts so, and nothing calls it.
public class XConnection
{
}
