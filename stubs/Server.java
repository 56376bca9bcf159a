/*
 * A stand-in for the TALVITEC verification server, which is not available here. It serves the
 * protocol of com.talvitec.engine.Engine on its standard streams, or with "--port N" on
 * 127.0.0.1:N (one client at a time). Run: stubs/bin-Linux/server [--port N].
 *
 * What it does: reads the uploaded model file; checks declarations (int, int[lo,hi], bool, clock,
 * chan, broadcast chan, const) and labels (guards, invariants, syncs c! and c?, assignments with
 * = += -= ++ --) in a small C-like expression language and reports problems with their path and
 * positions; instantiates the system ("system P, Q;" with "P = T();" lines); computes discrete
 * states (a location per process, the int values) with internal, binary channel and broadcast
 * steps, committed locations and the int part of invariants; answers "E<> e" and "A[] e" (with
 * deadlock, P.L, P.x, not, and, or, imply) by breadth-first search up to STATE_BOUND states ('M'
 * past it; 'E' for a bad query or a run-time error), with a witness or counter-example when the
 * option trace=some asks.
 * What it leaves out: time (clocks are accepted, clock constraints taken as true, so results are
 * those of the untimed system; urgency ignored), template parameters, select labels, arrays,
 * functions, typedefs, other query kinds and options.
 *
 * Protocol, UTF-8 lines; every reply starts with "OK ..." or "ERROR message":
 *   VERSION -> OK version.  OPTIONS -> OK n, n lines name|label|default|choice,choice.
 *   UPLOAD n, n lines of model -> OK p, p problems (type, path, first line, first column, last
 *     line, column after the end, message), then "SYSTEM k v", k lines process and template,
 *     v lines variable names; or "NOSYSTEM" after errors.
 *   INITIAL -> OK state.  TRANSITIONS state -> OK n, n transitions.
 *   QUERY options, formula line -> OK R (T, F, M or E), or OK R n and n transitions of a trace.
 * A state: the location of each process, then each variable's value. A transition: the edge count
 * k, k times process index, 1-based edge index and description, then the target state.
 * Fields are tab-separated.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Server {
	static final String VERSION = "TALVITEC stand-in server 1.0";
	static final int STATE_BOUND = 1000000;
	static final Set<String> KEYWORDS = Set.of("int", "bool", "clock", "chan", "const", "urgent",
		"broadcast", "system", "true", "false", "and", "or", "not", "imply", "deadlock");

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			new Server().serve(System.in, System.out);
		} else if (args.length == 2 && args[0].equals("--port")) {
			try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getByName("127.0.0.1"))) {
				System.out.println("Listening on 127.0.0.1:" + ss.getLocalPort());
				System.out.flush();
				while (true) {
					try (Socket s = ss.accept()) {
						new Server().serve(s.getInputStream(), s.getOutputStream());
					} catch (IOException e) {
						System.err.println(e);
					}
				}
			}
		} else {
			System.err.println("Usage: server [--port N]");
			System.exit(1);
		}
	}

	BufferedReader in;
	Model model;

	void serve(InputStream is, OutputStream os) throws IOException {
		in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)));
		for (String line; (line = in.readLine()) != null; out.flush()) {
			String[] c = line.split(" ", 2);
			String arg = c.length > 1 ? c[1] : "";
			List<String> reply = new ArrayList<>();
			try {
				switch (c[0]) {
					case "VERSION" -> reply.add("OK " + VERSION);
					case "OPTIONS" -> reply.addAll(List.of("OK 1", "trace|Diagnostic trace|none|none,some"));
					case "UPLOAD" -> upload(Integer.parseInt(arg), reply);
					case "INITIAL" -> reply.add("OK " + loaded().encode(loaded().initial()));
					case "TRANSITIONS" -> {
						List<Step> steps = loaded().successors(loaded().decode(arg));
						reply.add("OK " + steps.size());
						for (Step s : steps) reply.add(model.encode(s));
					}
					case "QUERY" -> reply.addAll(query(arg, in.readLine()));
					default -> throw new RunErr("Unknown command " + c[0]);
				}
			} catch (RuntimeException e) {
				reply.clear();
				reply.add("ERROR " + e.getMessage());
			}
			reply.forEach(out::println);
		}
	}

	Model loaded() {
		if (model == null) throw new RunErr("No system has been uploaded");
		return model;
	}

	void upload(int n, List<String> reply) throws IOException {
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < n; i++) xml.append(in.readLine()).append('\n');
		model = null;
		Model m = new Model();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			m.compile(f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		} catch (Exception e) {
			throw new RunErr("Cannot read the model: " + e.getMessage());
		}
		reply.add("OK " + m.problems.size());
		reply.addAll(m.problems);
		if (!m.problems.isEmpty()) {
			reply.add("NOSYSTEM");
			return;
		}
		model = m;
		reply.add("SYSTEM " + m.procs.size() + " " + m.vars.size());
		for (Proc p : m.procs) reply.add(p.name + "\t" + p.template);
		for (V v : m.vars) reply.add(v.full);
	}

	/** The reply to a query: the result, and the trace if one is asked for. */
	List<String> query(String options, String formula) {
		Model m = loaded();
		Matcher q = Pattern.compile("\\s*(E\\s*<>|A\\s*\\[\\s*\\])(.*)", Pattern.DOTALL).matcher(formula == null ? "" : formula);
		E e;
		try {
			if (!q.matches()) return List.of("OK E");
			Lex l = new Lex(q.group(2));
			e = m.bind(l.expr(), null, false);
			l.expect("");
		} catch (Syn s) {
			return List.of("OK E");
		}
		boolean exists = q.group(1).startsWith("E");
		// Breadth-first search for a state where e holds (E<>) or fails (A[]).
		Map<Key, Integer> seen = new HashMap<>();
		List<Step> via = new ArrayList<>(List.of(new Step(null, m.initial())));
		List<Integer> parent = new ArrayList<>(List.of(-1));
		seen.put(new Key(via.get(0).target), 0);
		int found = -1;
		try {
			for (int i = 0; i < via.size() && found < 0; i++) {
				if (i >= STATE_BOUND) return List.of("OK M");
				int[] s = via.get(i).target;
				List<Step> next = m.successors(s);
				m.deadlock = next.isEmpty();
				if ((m.eval(e, s) != 0) == exists) found = i;
				for (Step t : next) {
					if (seen.putIfAbsent(new Key(t.target), via.size()) == null) {
						via.add(t);
						parent.add(i);
					}
				}
			}
		} catch (RunErr err) {
			return List.of("OK E");
		}
		String result = "OK " + (found < 0 == exists ? 'F' : 'T');
		if (found < 0 || !Arrays.asList(options.split(" ")).contains("trace=some")) return List.of(result);
		LinkedList<String> reply = new LinkedList<>();
		for (int i = found; i > 0; i = parent.get(i)) reply.addFirst(m.encode(via.get(i)));
		reply.addFirst(result + " " + reply.size());
		return reply;
	}

	static final class RunErr extends RuntimeException {
		RunErr(String m) { super(m, null, false, false); }
	}

	static final class Syn extends Exception {
		final int from, to;
		Syn(String m, int from, int to) { super(m, null, false, false); this.from = from; this.to = to; }
		Syn(String m, Tok t) { this(m, t.from, t.to); }
		Syn(String m, E e) { this(m, e.from, e.to); }
	}

	record Key(int[] a) {
		public boolean equals(Object o) { return o instanceof Key k && Arrays.equals(a, k.a); }
		public int hashCode() { return Arrays.hashCode(a); }
	}

	/** A variable (kind int; slot in the state), constant (init), clock or channel (chan, bchan). */
	static final class V {
		String name, kind, full;
		int slot = -1, lo, hi, init;
	}

	static final class Scope {
		final Map<String, V> m = new HashMap<>();
		final Scope up;
		Scope(Scope up) { this.up = up; }
		V get(String n) { V v = m.get(n); return v != null || up == null ? v : up.get(n); }
	}

	record Asg(V var, String op, E rhs) {}

	static final class Ed {
		int proc, index, src, dst; E guard; V chan; boolean send; List<Asg> asg = new ArrayList<>(); String desc;
	}

	static final class Proc {
		String name, template; int init = -1; Scope scope;
		List<String> locs = new ArrayList<>(); List<E> invs = new ArrayList<>();
		List<Boolean> committed = new ArrayList<>(); List<Ed> edges = new ArrayList<>();
	}

	record Step(List<Ed> edges, int[] target) {}

	/** A compiled model. A state is an int[]: the variable values, then each process's location. */
	static final class Model {
		final Set<String> problems = new LinkedHashSet<>();
		final List<V> vars = new ArrayList<>();
		final List<Proc> procs = new ArrayList<>();
		final Scope globals = new Scope(null);
		boolean deadlock;

		void problem(String path, String text, Syn s) {
			problems.add("error\t" + path + "\t" + pos(text, s.from) + "\t" + pos(text, s.to) + "\t" + s.getMessage().replace('\t', ' '));
		}

		static String pos(String text, int off) {
			int line = 1, col = 1;
			for (int i = 0; i < off && i < text.length(); i++, col++) {
				if (text.charAt(i) == '\n') { line++; col = 0; }
			}
			return line + "\t" + col;
		}

		static List<Element> kids(Element e, String tag) {
			List<Element> r = new ArrayList<>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element c && c.getTagName().equals(tag)) r.add(c);
			}
			return r;
		}

		static String text(Element e, String tag) {
			List<Element> k = kids(e, tag);
			return k.isEmpty() ? "" : k.get(0).getTextContent();
		}

		static String ref(Element e, String tag) {
			List<Element> k = kids(e, tag);
			return k.isEmpty() ? "" : k.get(0).getAttribute("ref");
		}

		void compile(Element nta) {
			decls(text(nta, "declaration"), "/nta/declaration", globals, "");
			List<Element> templates = kids(nta, "template");
			Map<String, Integer> byName = new HashMap<>();
			for (int i = 0; i < templates.size(); i++) byName.putIfAbsent(text(templates.get(i), "name").trim(), i);
			String sys = text(nta, "system");
			Map<String, String> inst = new HashMap<>();
			Map<String, String> system = new LinkedHashMap<>();   // process -> template
			try {
				Lex l = new Lex(sys);
				while (!l.is("")) {
					try {
						if (l.accept("system")) {
							do {
								Tok t = l.ident();
								String tn = inst.getOrDefault(t.s, t.s);
								if (!byName.containsKey(tn)) throw new Syn("Unknown template or process " + t.s, t);
								if (system.put(t.s, tn) != null) throw new Syn("Duplicate process " + t.s, t);
							} while (l.accept(","));
							l.expect(";");
						} else if (l.at(0).kind == 'i' && l.at(1).s.equals("=")) {
							Tok n = l.ident();
							l.expect("=");
							Tok t = l.ident();
							if (!byName.containsKey(t.s)) throw new Syn("Unknown template " + t.s, t);
							l.expect("(");
							if (!l.is(")")) throw new Syn("Template parameters are not supported", l.at(0));
							l.expect(")");
							l.expect(";");
							inst.put(n.s, t.s);
						} else {
							decl(l, globals, "");
						}
					} catch (Syn s) {
						problem("/nta/system", sys, s);
						l.skipPast(";");
					}
				}
			} catch (Syn s) {
				problem("/nta/system", sys, s);
			}
			if (system.isEmpty()) problem("/nta/system", sys, new Syn("No processes: a line \"system P, Q;\" is missing", 0, sys.length()));
			system.forEach((p, t) -> procs.add(process(templates.get(byName.get(t)), byName.get(t) + 1, p, t, true)));
			for (int i = 0; i < templates.size(); i++) {
				String n = text(templates.get(i), "name").trim();
				if (!system.containsValue(n)) process(templates.get(i), i + 1, n, n, false);
			}
		}

		/** A process of the template; a template outside the system (not real) is only checked. */
		Proc process(Element t, int ti, String name, String template, boolean real) {
			String tp = "/nta/template[" + ti + "]", par = text(t, "parameter");
			Proc p = new Proc();
			p.name = name;
			p.template = template;
			p.scope = new Scope(globals);
			if (!par.isBlank()) problem(tp + "/parameter", par, new Syn("Template parameters are not supported by the stand-in", 0, par.length()));
			decls(text(t, "declaration"), tp + "/declaration", p.scope, real ? name + "." : null);
			Map<String, Integer> ids = new HashMap<>();
			List<Element> locs = kids(t, "location");
			for (int j = 0; j < locs.size(); j++) {
				Element loc = locs.get(j);
				String n = text(loc, "name").trim();
				ids.put(loc.getAttribute("id"), j);
				p.locs.add(n.isEmpty() ? loc.getAttribute("id") : n);
				p.committed.add(!kids(loc, "committed").isEmpty());
				p.invs.add(null);
				List<Element> labels = kids(loc, "label");
				for (int k = 0; k < labels.size(); k++) {
					if (labels.get(k).getAttribute("kind").equals("invariant")) {
						p.invs.set(j, guard(labels.get(k).getTextContent(), tp + "/location[" + (j + 1) + "]/label[" + (k + 1) + "]", p.scope));
					}
				}
			}
			Integer init = ids.get(ref(t, "init"));
			if (init == null) problem(tp, "", new Syn("Template " + template + " has no initial location", 0, 0));
			else p.init = init;
			List<Element> trs = kids(t, "transition");
			for (int j = 0; j < trs.size(); j++) {
				String ep = tp + "/transition[" + (j + 1) + "]";
				Ed e = new Ed();
				e.proc = procs.size();
				e.index = j + 1;
				Integer s = ids.get(ref(trs.get(j), "source")), d = ids.get(ref(trs.get(j), "target"));
				if (s == null || d == null) {
					problem(ep, "", new Syn("Edge without source or target location", 0, 0));
					continue;
				}
				e.src = s;
				e.dst = d;
				StringJoiner labelText = new StringJoiner("; ", " {", "}").setEmptyValue("");
				List<Element> labels = kids(trs.get(j), "label");
				for (int k = 0; k < labels.size(); k++) {
					String kind = labels.get(k).getAttribute("kind"), text = labels.get(k).getTextContent();
					String path = ep + "/label[" + (k + 1) + "]";
					if (!kind.equals("comments") && !text.isBlank()) labelText.add(text.trim().replaceAll("\\s+", " "));
					switch (kind) {
						case "guard" -> e.guard = guard(text, path, p.scope);
						case "synchronisation" -> sync(e, text, path, p.scope);
						case "assignment" -> assign(e, text, path, p.scope);
						case "select" -> {
							if (!text.isBlank()) problem(path, text, new Syn("Select labels are not supported by the stand-in", 0, text.length()));
						}
						default -> { }
					}
				}
				e.desc = name + ": " + p.locs.get(s) + " -> " + p.locs.get(d) + labelText;
				p.edges.add(e);
			}
			return p;
		}

		void decls(String text, String path, Scope sc, String prefix) {
			try {
				Lex l = new Lex(text);
				while (!l.is("")) {
					try {
						decl(l, sc, prefix);
					} catch (Syn s) {
						problem(path, text, s);
						l.skipPast(";");
					}
				}
			} catch (Syn s) {
				problem(path, text, s);
			}
		}

		/** One declaration; its int variables get state slots (named prefix + name) unless prefix is null. */
		void decl(Lex l, Scope sc, String prefix) throws Syn {
			boolean isConst = l.accept("const"), bcast = false;
			while (l.accept("urgent") || l.is("broadcast")) bcast |= l.accept("broadcast");
			Tok t = l.next();
			boolean isInt = t.s.equals("int"), isBool = t.s.equals("bool");
			if (!isInt && !isBool && !t.s.equals("clock") && !t.s.equals("chan") || t.kind != 'i') throw new Syn("Declaration expected", t);
			if (isConst && !isInt && !isBool || bcast && !t.s.equals("chan")) throw new Syn("Bad type", t);
			String kind = isConst ? "const" : isInt || isBool ? "int" : t.s.equals("clock") ? "clock" : bcast ? "bchan" : "chan";
			int lo = isBool ? 0 : -32768, hi = isBool ? 1 : 32767;
			if (isInt && l.accept("[")) {
				E a = l.expr();
				lo = constant(a, sc);
				l.expect(",");
				E b = l.expr();
				hi = constant(b, sc);
				l.expect("]");
				if (lo > hi) throw new Syn("Empty range", a.from, b.to);
			}
			do {
				Tok n = l.ident();
				if (sc.m.containsKey(n.s)) throw new Syn("Duplicate declaration of " + n.s, n);
				V v = new V();
				v.name = n.s;
				v.kind = kind;
				v.lo = lo;
				v.hi = hi;
				v.init = Math.max(lo, Math.min(hi, 0));
				if (l.accept("=")) {
					E i = l.expr();
					if (!isInt && !isBool) throw new Syn("A " + t.s + " cannot have an initialiser", i);
					v.init = constant(i, sc);
					if (v.init < lo || v.init > hi) throw new Syn("Initial value out of range", i);
				} else if (isConst) {
					throw new Syn("Constant " + n.s + " needs a value", n);
				}
				sc.m.put(n.s, v);
				if (kind.equals("int") && prefix != null) {
					v.slot = vars.size();
					v.full = prefix + n.s;
					vars.add(v);
				}
			} while (l.accept(","));
			l.expect(";");
		}

		int constant(E e, Scope sc) throws Syn {
			E b = bind(e, sc, false);
			if (!isConst(b)) throw new Syn("Not a constant expression", e);
			try {
				return eval(b, null);
			} catch (RunErr r) {
				throw new Syn(r.getMessage(), e);
			}
		}

		static boolean isConst(E e) {
			return e == null || !Set.of("var", "loc", "dl", "clk").contains(e.op) && isConst(e.a) && isConst(e.b);
		}

		E guard(String text, String path, Scope sc) {
			try {
				Lex l = new Lex(text);
				if (l.is("")) return null;
				E e = bind(l.expr(), sc, false);
				l.expect("");
				return e;
			} catch (Syn s) {
				problem(path, text, s);
				return null;
			}
		}

		void sync(Ed e, String text, String path, Scope sc) {
			try {
				Lex l = new Lex(text);
				if (l.is("")) return;
				Tok c = l.ident();
				V v = sc.get(c.s);
				if (v == null || !v.kind.endsWith("chan")) throw new Syn(v == null ? "Unknown channel " + c.s : c.s + " is not a channel", c);
				e.chan = v;
				e.send = l.is("!");
				if (!l.accept("!") && !l.accept("?")) throw new Syn("'!' or '?' expected", l.at(0));
				l.expect("");
			} catch (Syn s) {
				problem(path, text, s);
			}
		}

		void assign(Ed e, String text, String path, Scope sc) {
			try {
				Lex l = new Lex(text);
				if (l.is("")) return;
				do {
					Tok n = l.ident(), op = l.next();
					V v = sc.get(n.s);
					if (op.s.equals(":=")) throw new Syn("':=' is the old assignment syntax; use '='", op);
					if (!Set.of("=", "+=", "-=", "++", "--").contains(op.s)) throw new Syn("Assignment operator expected", op);
					if (v == null) throw new Syn("Unknown identifier " + n.s, n);
					if (!v.kind.equals("int") && !(v.kind.equals("clock") && op.s.equals("="))) throw new Syn(n.s + " cannot be assigned", n);
					E rhs = op.s.length() == 2 && op.s.charAt(1) != '=' ? null : bind(l.expr(), sc, false);
					if (v.kind.equals("int")) e.asg.add(new Asg(v, op.s, rhs));   // clock resets are left out
				} while (l.accept(","));
				l.expect("");
			} catch (Syn s) {
				problem(path, text, s);
			}
		}

		/**
		 * Resolves names: constants to numbers, variables to slots. Scope null is the query scope
		 * (globals, P.x, P.L, deadlock). A clock may stand only under a comparison.
		 */
		E bind(E e, Scope sc, boolean clocks) throws Syn {
			E r = new E(e.op, null, null, e.from, e.to);
			r.v = e.v;
			switch (e.op) {
				case "num" -> { }
				case "id" -> {
					V v = (sc == null ? globals : sc).get(e.name);
					if (v == null) throw new Syn("Unknown identifier " + e.name, e);
					switch (v.kind) {
						case "const" -> { r.op = "num"; r.v = v.init; }
						case "int" -> { r.op = "var"; r.v = v.slot; }
						case "clock" -> {
							if (!clocks) throw new Syn("A clock can only be compared here", e);
							r.op = "clk";
							r.clock = true;
						}
						default -> throw new Syn(e.name + " is a channel", e);
					}
				}
				case "dot" -> {
					String[] n = e.name.split("\\.");
					Proc p = sc != null ? null : procs.stream().filter(x -> x.name.equals(n[0])).findFirst().orElse(null);
					if (p == null) throw new Syn("Unknown process " + n[0], e);
					if (!p.locs.contains(n[1])) {
						E id = new E("id", null, null, e.from, e.to);
						id.name = n[1];
						return bind(id, p.scope, clocks);
					}
					r.op = "loc";
					r.v = vars.size() + procs.indexOf(p);
					r.w = p.locs.indexOf(n[1]);
				}
				case "dl" -> {
					if (sc != null) throw new Syn("deadlock is only allowed in queries", e);
				}
				default -> {
					boolean sub = Set.of("<", "<=", ">", ">=", "==", "!=").contains(e.op) || clocks && Set.of("+", "-", "*", "/", "%", "neg").contains(e.op);
					r.a = bind(e.a, sc, sub);
					if (e.b != null) r.b = bind(e.b, sc, sub);
					r.clock = r.a.clock || r.b != null && r.b.clock;
				}
			}
			return r;
		}

		int[] initial() {
			int[] st = new int[vars.size() + procs.size()];
			for (int i = 0; i < vars.size(); i++) st[i] = vars.get(i).init;
			for (int p = 0; p < procs.size(); p++) st[vars.size() + p] = procs.get(p).init;
			return st;
		}

		int eval(E e, int[] st) {
			switch (e.op) {
				case "num": return e.v;
				case "var": return st[e.v];
				case "loc": return st[e.v] == e.w ? 1 : 0;
				case "dl": return deadlock ? 1 : 0;
				case "clk": return 0;
				case "neg": return -eval(e.a, st);
				case "!": return eval(e.a, st) == 0 ? 1 : 0;
				case "&&": return eval(e.a, st) != 0 && eval(e.b, st) != 0 ? 1 : 0;
				case "||": return eval(e.a, st) != 0 || eval(e.b, st) != 0 ? 1 : 0;
				case "->": return eval(e.a, st) == 0 || eval(e.b, st) != 0 ? 1 : 0;
				default:
			}
			if (e.clock) return 1;   // a clock constraint is taken as true
			int a = eval(e.a, st), b = eval(e.b, st);
			if (b == 0 && (e.op.equals("/") || e.op.equals("%"))) throw new RunErr("Division by zero");
			return switch (e.op) {
				case "+" -> a + b;
				case "-" -> a - b;
				case "*" -> a * b;
				case "/" -> a / b;
				case "%" -> a % b;
				case "<" -> a < b ? 1 : 0;
				case "<=" -> a <= b ? 1 : 0;
				case ">" -> a > b ? 1 : 0;
				case ">=" -> a >= b ? 1 : 0;
				case "==" -> a == b ? 1 : 0;
				default -> a != b ? 1 : 0;
			};
		}

		boolean enabled(Ed e, int[] st) {
			return st[vars.size() + e.proc] == e.src && (e.guard == null || eval(e.guard, st) != 0);
		}

		boolean committed(int p, int[] st) {
			return procs.get(p).committed.get(st[vars.size() + p]);
		}

		List<Step> successors(int[] st) {
			List<Step> r = new ArrayList<>();
			boolean anyCommitted = false;
			for (int p = 0; p < procs.size(); p++) anyCommitted |= committed(p, st);
			for (Proc p : procs) {
				for (Ed e : p.edges) {
					if (!enabled(e, st) || e.chan != null && !e.send) continue;
					List<List<Ed>> combos = new ArrayList<>(List.of(List.of(e))), pairs = new ArrayList<>();
					for (Proc q : e.chan == null ? List.<Proc>of() : procs) {
						List<Ed> recv = new ArrayList<>();
						for (Ed f : q.edges) if (q != p && f.chan == e.chan && !f.send && enabled(f, st)) recv.add(f);
						for (Ed f : recv) pairs.add(List.of(e, f));
						if (e.chan.kind.equals("bchan") && !recv.isEmpty()) {
							// a broadcast takes one enabled receiving edge of every process that has one
							List<List<Ed>> more = new ArrayList<>();
							for (List<Ed> c : combos) for (Ed f : recv) {
								List<Ed> n = new ArrayList<>(c);
								n.add(f);
								more.add(n);
							}
							combos = more;
						}
					}
					if (e.chan != null && e.chan.kind.equals("chan")) combos = pairs;
					for (List<Ed> c : combos) {
						boolean ok = !anyCommitted;
						for (Ed f : c) ok |= committed(f.proc, st);
						int[] t = ok ? fire(c, st) : null;
						if (t != null) r.add(new Step(c, t));
					}
				}
			}
			return r;
		}

		/** The state after the edges (sender first), or null when an invariant does not hold there. */
		int[] fire(List<Ed> edges, int[] st) {
			int[] t = st.clone();
			for (Ed e : edges) {
				t[vars.size() + e.proc] = e.dst;
				for (Asg a : e.asg) {
					int v = a.rhs() == null ? 1 : eval(a.rhs(), t), old = t[a.var().slot];
					v = switch (a.op()) { case "+=", "++" -> old + v; case "-=", "--" -> old - v; default -> v; };
					if (v < a.var().lo || v > a.var().hi) throw new RunErr("Out of range: " + a.var().full + " = " + v);
					t[a.var().slot] = v;
				}
			}
			for (int p = 0; p < procs.size(); p++) {
				E inv = procs.get(p).invs.get(t[vars.size() + p]);
				if (inv != null && eval(inv, t) == 0) return null;
			}
			return t;
		}

		String encode(int[] st) {
			StringJoiner j = new StringJoiner("\t");
			for (int p = 0; p < procs.size(); p++) j.add(procs.get(p).locs.get(st[vars.size() + p]));
			for (int i = 0; i < vars.size(); i++) j.add(Integer.toString(st[i]));
			return j.toString();
		}

		String encode(Step s) {
			StringJoiner j = new StringJoiner("\t").add(Integer.toString(s.edges.size()));
			for (Ed e : s.edges) j.add(e.proc + "\t" + e.index + "\t" + e.desc.replace('\t', ' '));
			return j.add(encode(s.target)).toString();
		}

		int[] decode(String line) {
			String[] f = line.split("\t", -1);
			if (f.length != procs.size() + vars.size()) throw new RunErr("Bad state: " + line);
			int[] st = new int[f.length];
			for (int p = 0; p < procs.size(); p++) {
				st[vars.size() + p] = procs.get(p).locs.indexOf(f[p]);
				if (st[vars.size() + p] < 0) throw new RunErr("Unknown location " + f[p]);
			}
			for (int i = 0; i < vars.size(); i++) st[i] = Integer.parseInt(f[procs.size() + i]);
			return st;
		}
	}

	static final class Tok {
		final char kind;   // n number, i identifier, o operator, e end
		final String s;
		final int from, to;
		Tok(char kind, String s, int from, int to) { this.kind = kind; this.s = s; this.from = from; this.to = to; }
	}

	/** An expression: op num (v), id and dot (name); after bind var (slot v), loc (slot v, location w), clk. */
	static final class E {
		String op, name; E a, b; int v, w, from, to; boolean clock;
		E(String op, E a, E b, int from, int to) { this.op = op; this.a = a; this.b = b; this.from = from; this.to = to; }
	}

	/** The tokens of one text, and a parser of expressions over them. */
	static final class Lex {
		static final List<String> OPS = List.of(":=", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=",
			"+", "-", "*", "/", "%", "<", ">", "!", "?", "(", ")", "[", "]", ",", ";", "=", ".", ":");
		static final String[][] LEVELS = {{"==", "!="}, {"<", "<=", ">", ">="}, {"+", "-"}, {"*", "/", "%"}};
		final List<Tok> toks = new ArrayList<>();
		int p;

		Lex(String s) throws Syn {
			for (int i = 0, j; i < s.length(); i = j) {
				char c = s.charAt(i);
				j = i + 1;
				if (s.startsWith("//", i)) {
					while (j < s.length() && s.charAt(j) != '\n') j++;
				} else if (s.startsWith("/*", i)) {
					j = s.indexOf("*/", i + 2) + 2;
					if (j < 2) throw new Syn("Unterminated comment", i, s.length());
				} else if (Character.isLetterOrDigit(c) || c == '_') {
					while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
					String w = s.substring(i, j);
					if (Character.isDigit(c) && !w.chars().allMatch(Character::isDigit)) throw new Syn("Bad number " + w, i, j);
					toks.add(new Tok(Character.isDigit(c) ? 'n' : 'i', w, i, j));
				} else if (!Character.isWhitespace(c)) {
					String op = null;
					for (String o : OPS) if (op == null && s.startsWith(o, i)) op = o;
					if (op == null) throw new Syn("Unexpected character '" + c + "'", i, j);
					toks.add(new Tok('o', op, i, j = i + op.length()));
				}
			}
			Tok last = toks.isEmpty() ? new Tok('e', "", 0, s.length()) : toks.get(toks.size() - 1);
			toks.add(new Tok('e', "", last.from, last.to));   // an error at the end marks the last token
		}

		Tok at(int k) { return toks.get(Math.min(p + k, toks.size() - 1)); }
		boolean is(String s) { return at(0).kind != 'n' && at(0).s.equals(s); }
		Tok next() { Tok t = at(0); if (t.kind != 'e') p++; return t; }
		boolean accept(String s) { if (!is(s)) return false; next(); return true; }
		void skipPast(String s) { while (at(0).kind != 'e' && !next().s.equals(s)) { } }

		Syn unexpected(Tok t) {
			return new Syn(t.kind == 'e' ? "Unexpected end of text" : "Unexpected '" + t.s + "'", t);
		}

		void expect(String s) throws Syn {
			if (!accept(s)) throw s.isEmpty() || at(0).kind == 'e' ? unexpected(at(0)) : new Syn("'" + s + "' expected", at(0));
		}

		Tok ident() throws Syn {
			Tok t = next();
			if (t.kind != 'i' || KEYWORDS.contains(t.s)) throw t.kind == 'e' ? unexpected(t) : new Syn("Name expected", t);
			return t;
		}

		E bin(String op, E a, E b) { return new E(op, a, b, a.from, b.to); }

		E expr() throws Syn {
			E a = or();
			return accept("imply") ? bin("->", a, expr()) : a;
		}

		E or() throws Syn {
			E a = and();
			while (accept("||") || accept("or")) a = bin("||", a, and());
			return a;
		}

		E and() throws Syn {
			E a = not();
			while (accept("&&") || accept("and")) a = bin("&&", a, not());
			return a;
		}

		E not() throws Syn {
			Tok t = at(0);
			if (!accept("not")) return binary(0);
			E a = not();
			return new E("!", a, null, t.from, a.to);
		}

		E binary(int level) throws Syn {
			if (level == LEVELS.length) return unary();
			E a = binary(level + 1);
			while (at(0).kind == 'o' && Arrays.asList(LEVELS[level]).contains(at(0).s)) a = bin(next().s, a, binary(level + 1));
			return a;
		}

		E unary() throws Syn {
			Tok t = next();
			if (t.s.equals("-") || t.s.equals("!")) {
				E a = unary();
				return new E(t.s.equals("-") ? "neg" : "!", a, null, t.from, a.to);
			}
			if (t.s.equals("+")) return unary();
			if (t.s.equals("(")) {
				E a = expr();
				expect(")");
				return a;
			}
			E e = new E(t.kind == 'n' || t.s.equals("true") || t.s.equals("false") ? "num" : t.s.equals("deadlock") ? "dl" : "id", null, null, t.from, t.to);
			if (t.kind == 'n') {
				try {
					e.v = Integer.parseInt(t.s);
				} catch (NumberFormatException x) {
					throw new Syn("Number too large", t);
				}
			} else if (t.s.equals("true")) {
				e.v = 1;
			} else if (e.op.equals("id")) {
				if (t.kind != 'i' || KEYWORDS.contains(t.s)) throw unexpected(t);
				e.name = t.s;
				if (accept(".")) {
					Tok m = ident();
					e.op = "dot";
					e.name += "." + m.s;
					e.to = m.to;
				}
			}
			return e;
		}
	}
}
