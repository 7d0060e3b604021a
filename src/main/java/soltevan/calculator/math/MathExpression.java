package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

/**
 * One equation line: a calculation ("2+3"), a variable ("a=2"), a function ("f(x,y)=x*y"), a
 * relation ("x^2+y^2=4") or a comment ("// ..."). Numbers, + - * / ^ (right-associative), unary
 * minus, parentheses, √x, comparisons, if(c,a,b), the built-in functions and constants pi, π, e.
 */
public class MathExpression {
	/** A fast double evaluator of one side of an equation. */
	public interface Compiled {
		/** @return the value, NaN where undefined */
		double eval(double... values);
	}

	private static final String ID = "[\\p{L}_][\\p{L}\\p{N}_]*";
	private static final String DEFINITION = "\\s*" + ID + "\\s*(\\(\\s*" + ID + "\\s*(,\\s*" + ID + "\\s*)*\\))?\\s*";
	/** Built-in functions and their argument counts (-1: one or more). */
	private static final Map<String, Integer> BUILTINS = new HashMap<>();
	/** Graph variables, left out of getNewExpressionNames(). */
	private static final List<String> GRAPH_VARIABLES = Arrays.asList("x", "y", "z", "r", "θ", "φ", "u", "v");
	/** Variables and functions defined by the lines of the current calculation pass. */
	private static volatile Map<String, MathExpression> definitions = new ConcurrentHashMap<>();

	static {
		for (String f : Evaluator.DoubleLib.F1.keySet()) {
			BUILTINS.put(f, 1);
		}
		BUILTINS.put("rootn", 2);
		BUILTINS.put("if", 3);
		BUILTINS.put("min", -1);
		BUILTINS.put("max", -1);
	}

	private final String text;
	private String name;
	private String[] params;
	private Node node;
	private String error;
	/** The value of a variable definition in the current pass. */
	private volatile Object value;

	public MathExpression(String text) {
		this.text = text == null ? "" : text;
		if (isComment(this.text) || this.text.isBlank()) {
			return;
		}
		try {
			String[] relation = splitRelation(this.text);
			if ("=".equals(relation[1]) && relation[0].matches(DEFINITION)) {
				String left = relation[0].trim();
				int i = left.indexOf('(');
				name = (i < 0 ? left : left.substring(0, i)).trim();
				if (i >= 0) {
					params = left.substring(i + 1, left.length() - 1).split(",");
					for (int j = 0; j < params.length; j++) {
						params[j] = params[j].trim();
					}
				}
				node = new Parser(relation[2]).parse();
			} else {
				node = new Parser(this.text).parse();
			}
		} catch (IllegalArgumentException e) {
			error = e.getMessage();
		}
	}

	public static boolean isComment(String text) {
		return text != null && text.trim().startsWith("//");
	}

	/**
	 * @return {left, op, right} split at the first relation ("<=", ">=", "=", "<", ">") outside
	 *         parentheses, or {text, null, null}
	 */
	public static String[] splitRelation(String text) {
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (c == '<' || c == '>' || c == '=')) {
				int end = c != '=' && i + 1 < text.length() && text.charAt(i + 1) == '=' ? i + 2 : i + 1;
				return new String[] { text.substring(0, i).trim(), text.substring(i, end), text.substring(end).trim() };
			}
		}
		return new String[] { text, null, null };
	}

	/** Starts a calculation pass: forgets the definitions of the previous one. */
	static void newPass() {
		definitions = new ConcurrentHashMap<>();
	}

	public String getText() {
		return text;
	}

	public boolean isFunction() {
		return params != null;
	}

	/** @return the names used here that nothing defines and that are not graph variables */
	public ArrayList<String> getNewExpressionNames() {
		ArrayList<String> names = new ArrayList<>();
		if (node != null) {
			addNewNames(node, names);
		}
		return names;
	}

	private void addNewNames(Node n, ArrayList<String> names) {
		if ((n.op == 'v' || n.op == 'f' && !BUILTINS.containsKey(n.text)) && !names.contains(n.text) && !n.text.equals(name)
				&& indexOf(params, n.text) < 0 && !definitions.containsKey(n.text) && Double.isNaN(Evaluator.DoubleLib.constantOf(n.text))
				&& !GRAPH_VARIABLES.contains(n.text)) {
			names.add(n.text);
		}
		for (Node k : n.children) {
			addNewNames(k, names);
		}
	}

	/**
	 * Calculates with the active library and registers a definition for the lines after it.
	 *
	 * @return the result text, "" for a comment or a function definition, "Error: ..." on failure
	 */
	public String calculate() {
		Evaluator.MathLib math = Evaluator.getInstance().getMath();
		try {
			Object v = evaluate(math);
			return v == null ? "" : math.format(v);
		} catch (StackOverflowError e) {
			return "Error: recursion too deep";
		} catch (RuntimeException e) {
			String m = e.getMessage() == null || e.getMessage().isEmpty() ? e.getClass().getSimpleName() : e.getMessage();
			return "Error: " + Character.toLowerCase(m.charAt(0)) + m.substring(1);
		}
	}

	/**
	 * @return the value (a number of the library), or null for a comment or a function definition
	 * @throws RuntimeException
	 *             on a syntax error, an unknown name or an arithmetic error
	 */
	Object evaluate(Evaluator.MathLib math) {
		if (error != null) {
			throw new IllegalArgumentException(error);
		}
		if (node == null || params != null) {
			if (params != null) {
				definitions.put(name, this);
			}
			return null;
		}
		Object v = eval(node, math, null, null);
		if (name != null) {
			value = v;
			definitions.put(name, this);
		}
		return v;
	}

	private static int indexOf(String[] names, String s) {
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	private static IllegalArgumentException unknown(String s) {
		return new IllegalArgumentException("unknown name " + s);
	}

	/** @return the user function called by n, checked */
	private static MathExpression userFunction(Node n) {
		MathExpression f = definitions.get(n.text);
		if (f == null || f.params == null) {
			throw unknown(n.text);
		}
		checkArity(n, f.params.length);
		return f;
	}

	private static void checkArity(Node n, int arity) {
		if (arity >= 0 ? n.children.length != arity : n.children.length == 0) {
			throw new IllegalArgumentException("wrong number of arguments for " + n.text);
		}
	}

	/** Evaluates with a library; params/locals are the arguments of the user function being run. */
	private static Object eval(Node n, Evaluator.MathLib m, String[] params, Object[] locals) {
		switch (n.op) {
		case 'n':
			return m.createNumber(n.text);
		case 'v':
			int i = indexOf(params, n.text);
			if (i >= 0) {
				return locals[i];
			}
			MathExpression d = definitions.get(n.text);
			Object c = d != null && d.params == null ? d.value : m.constant(n.text);
			if (c == null) {
				throw unknown(n.text);
			}
			return c;
		case '~':
			return m.negate(eval(n.children[0], m, params, locals));
		case 'f':
			Integer arity = BUILTINS.get(n.text);
			MathExpression f = arity == null ? userFunction(n) : null;
			if (f == null) {
				checkArity(n, arity);
				if (n.text.equals("if")) {
					return eval(n.children[m.isTrue(eval(n.children[0], m, params, locals)) ? 1 : 2], m, params, locals);
				}
			} else if (BigMath.isCancel()) {
				throw new IllegalArgumentException("cancelled");
			}
			Object[] args = new Object[n.children.length];
			for (int j = 0; j < args.length; j++) {
				args[j] = eval(n.children[j], m, params, locals);
			}
			return f == null ? m.call(n.text, args) : eval(f.node, m, f.params, args);
		default:
			Object a = eval(n.children[0], m, params, locals), b = eval(n.children[1], m, params, locals);
			switch (n.op) {
			case '<':
				return m.bool(m.compare(a, b) < 0);
			case '>':
				return m.bool(m.compare(a, b) > 0);
			case 'l':
				return m.bool(m.compare(a, b) <= 0);
			case 'g':
				return m.bool(m.compare(a, b) >= 0);
			case '=':
				return m.bool(m.compare(a, b) == 0);
			default:
				return m.apply(n.op, a, b);
			}
		}
	}

	/**
	 * Compiles one side of an equation into a fast double evaluator.
	 *
	 * @param vars
	 *            names bound, in order, to the values given to eval
	 * @throws IllegalArgumentException
	 *             on a syntax error or an unknown name
	 */
	public static Compiled compile(String expr, String... vars) {
		CompiledNode compiled = compile(new Parser(expr == null ? "" : expr).parse(), vars, new HashMap<>());
		return values -> {
			try {
				return compiled.eval(values);
			} catch (StackOverflowError e) {
				return Double.NaN;
			}
		};
	}

	private interface CompiledNode {
		double eval(double[] v);
	}

	/** A user function's compiled body, filled after it is registered, so that it may call itself. */
	private static final class Body {
		CompiledNode compiled;
	}

	private static CompiledNode compile(Node n, String[] vars, Map<String, Body> bodies) {
		CompiledNode[] args = new CompiledNode[n.children.length];
		for (int j = 0; j < args.length; j++) {
			args[j] = compile(n.children[j], vars, bodies);
		}
		CompiledNode a = args.length > 0 ? args[0] : null, b = args.length > 1 ? args[1] : null;
		switch (n.op) {
		case 'n':
			double c = Double.parseDouble(n.text);
			return v -> c;
		case 'v':
			int i = indexOf(vars, n.text);
			if (i >= 0) {
				return v -> v[i];
			}
			MathExpression def = definitions.get(n.text);
			boolean known = def != null && def.params == null;
			double k = known ? ((Number) def.value).doubleValue() : Evaluator.DoubleLib.constantOf(n.text);
			if (!known && Double.isNaN(k)) {
				throw unknown(n.text);
			}
			return v -> k;
		case '~':
			return v -> -a.eval(v);
		case '+':
			return v -> a.eval(v) + b.eval(v);
		case '-':
			return v -> a.eval(v) - b.eval(v);
		case '*':
			return v -> a.eval(v) * b.eval(v);
		case '/':
			return v -> a.eval(v) / b.eval(v);
		case '^':
			return v -> Math.pow(a.eval(v), b.eval(v));
		case '<':
			return v -> a.eval(v) < b.eval(v) ? 1 : 0;
		case '>':
			return v -> a.eval(v) > b.eval(v) ? 1 : 0;
		case 'l':
			return v -> a.eval(v) <= b.eval(v) ? 1 : 0;
		case 'g':
			return v -> a.eval(v) >= b.eval(v) ? 1 : 0;
		case '=':
			return v -> a.eval(v) == b.eval(v) ? 1 : 0;
		default: // function call
			Integer arity = BUILTINS.get(n.text);
			if (arity == null) {
				MathExpression f = userFunction(n);
				Body body = bodies.get(n.text);
				if (body == null) {
					bodies.put(n.text, body = new Body());
					body.compiled = compile(f.node, f.params, bodies);
				}
				Body fb = body;
				return v -> {
					if (BigMath.isCancel()) {
						return Double.NaN;
					}
					double[] x = new double[args.length];
					for (int j = 0; j < x.length; j++) {
						x[j] = args[j].eval(v);
					}
					return fb.compiled.eval(x);
				};
			}
			checkArity(n, arity);
			switch (n.text) {
			case "if":
				return v -> {
					double cond = a.eval(v);
					return cond != cond ? Double.NaN : cond != 0 ? b.eval(v) : args[2].eval(v);
				};
			case "rootn":
				return v -> Evaluator.DoubleLib.rootn(a.eval(v), b.eval(v));
			case "min":
			case "max":
				boolean min = n.text.equals("min");
				return v -> {
					double r = a.eval(v);
					for (CompiledNode arg : args) {
						r = min ? Math.min(r, arg.eval(v)) : Math.max(r, arg.eval(v));
					}
					return r;
				};
			default:
				DoubleUnaryOperator f1 = Evaluator.DoubleLib.F1.get(n.text);
				return v -> f1.applyAsDouble(a.eval(v));
			}
		}
	}

	/** A parsed node: op 'n' number, 'v' name, 'f' call, '~' negation, or a binary operator (l is <=, g is >=). */
	private static final class Node {
		final char op;
		final String text;
		final Node[] children;

		Node(char op, String text, Node... children) {
			this.op = op;
			this.text = text;
			this.children = children;
		}
	}

	/** Recursive descent: relation < sum < product < unary (-, √) < power < primary. */
	private static final class Parser {
		private final String s;
		private int p;

		Parser(String s) {
			this.s = s;
		}

		Node parse() {
			Node n = relation();
			skip();
			if (p < s.length()) {
				throw new IllegalArgumentException("unexpected " + s.charAt(p));
			}
			return n;
		}

		private void skip() {
			while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
				p++;
			}
		}

		private boolean eat(char c) {
			skip();
			if (p < s.length() && s.charAt(p) == c) {
				p++;
				return true;
			}
			return false;
		}

		private Node relation() {
			Node a = sum();
			skip();
			if (p < s.length() && "<>=".indexOf(s.charAt(p)) >= 0) {
				char op = s.charAt(p++);
				if (op != '=' && eat('=')) {
					op = op == '<' ? 'l' : 'g';
				}
				return new Node(op, null, a, sum());
			}
			return a;
		}

		private Node sum() {
			Node a = product();
			while (true) {
				if (eat('+')) {
					a = new Node('+', null, a, product());
				} else if (eat('-')) {
					a = new Node('-', null, a, product());
				} else {
					return a;
				}
			}
		}

		private Node product() {
			Node a = unary();
			while (true) {
				if (eat('*')) {
					a = new Node('*', null, a, unary());
				} else if (eat('/')) {
					a = new Node('/', null, a, unary());
				} else {
					return a;
				}
			}
		}

		private Node unary() {
			if (eat('-')) {
				return new Node('~', null, unary());
			}
			if (eat('+')) {
				return unary();
			}
			if (eat('√')) {
				return new Node('f', "sqrt", unary());
			}
			Node base = primary();
			return eat('^') ? new Node('^', null, base, unary()) : base;
		}

		private Node primary() {
			skip();
			if (p >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			char c = s.charAt(p);
			int start = p;
			if (eat('(')) {
				Node n = relation();
				if (!eat(')')) {
					throw new IllegalArgumentException("missing )");
				}
				return n;
			}
			if (Character.isDigit(c) || c == '.') {
				while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
					p++;
				}
				// exponent, as in 1.5e-3
				if (p + 1 < s.length() && (s.charAt(p) == 'e' || s.charAt(p) == 'E')) {
					int q = p + 1 + ("+-".indexOf(s.charAt(p + 1)) >= 0 ? 1 : 0);
					if (q < s.length() && Character.isDigit(s.charAt(q))) {
						p = q;
						while (p < s.length() && Character.isDigit(s.charAt(p))) {
							p++;
						}
					}
				}
				String number = s.substring(start, p);
				if (number.indexOf('.') != number.lastIndexOf('.') || number.equals(".")) {
					throw new IllegalArgumentException("bad number " + number);
				}
				return new Node('n', number);
			}
			if (Character.isLetter(c) || c == '_') {
				while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_')) {
					p++;
				}
				String id = s.substring(start, p);
				if (!eat('(')) {
					return new Node('v', id);
				}
				ArrayList<Node> args = new ArrayList<>();
				do {
					args.add(relation());
				} while (eat(','));
				if (!eat(')')) {
					throw new IllegalArgumentException("missing )");
				}
				return new Node('f', id, args.toArray(new Node[0]));
			}
			throw new IllegalArgumentException("unexpected " + c);
		}
	}
}
